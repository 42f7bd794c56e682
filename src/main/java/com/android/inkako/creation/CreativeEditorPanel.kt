/*
 * Lists the selectable editor panels, including a None entry.
 */
package com.android.inkako.creation

/** 编辑器面板类型 */
enum class CreativeEditorPanel {
    None,
    Properties,
    Brush,
    Stickers,
    Layers,
    Canvas,
}
