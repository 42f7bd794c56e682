package com.android.inkako.creation

/**
 * Visible only within this file.
 */
private enum class LayerAction {
    Lock,
    Unlock,
    Duplicate,
    MoveUp,
    MoveDown,
    BringFront,
    SendBack,
    Delete
}
