package com.android.inkako.creation

/** Text format buttons of the editor's properties panel (CreativeEditorScreen). */
internal enum class TextFormatGlyph {
    AlignLeft,
    AlignCenter,
    AlignRight,
    Bold,
    Italic,
    Strike
}
