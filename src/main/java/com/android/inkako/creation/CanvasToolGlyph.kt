package com.android.inkako.creation

/** Tools of the editor's tool bar (CreativeEditorScreen). */
internal enum class CanvasToolGlyph {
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
