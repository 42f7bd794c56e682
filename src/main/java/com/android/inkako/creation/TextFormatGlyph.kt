package com.android.inkako.creation

/**
 * Visible only within this file.
 */
private enum class TextFormatGlyph {
    AlignLeft,
    AlignCenter,
    AlignRight,
    Bold,
    Italic,
    Strike
}
