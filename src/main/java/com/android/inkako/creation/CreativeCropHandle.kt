package com.android.inkako.creation

/** 裁剪框把手 */
enum class CreativeCropHandle {
    /**
     * Move plus four edges and four corners: nine handles.
     */
    Move,
    Top,
    Bottom,
    Left,
    Right,
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight,
}
