package com.android.inkako.creation

/**
 * Private, so these glyphs can only be referenced inside this file.
 */
private enum class CanvasToolGlyph {
    Text,
    Brush,
    Sticker,
    Image,
    Layers,
    Canvas,
    Properties,
    Lock,
    Unlock,
    Done
}
