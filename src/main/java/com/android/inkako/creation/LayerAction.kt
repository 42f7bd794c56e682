package com.android.inkako.creation

/** Actions of the editor's layers panel (CreativeEditorScreen). */
internal enum class LayerAction {
    Lock,
    Unlock,
    Duplicate,
    MoveUp,
    MoveDown,
    BringFront,
    SendBack,
    Delete
}
