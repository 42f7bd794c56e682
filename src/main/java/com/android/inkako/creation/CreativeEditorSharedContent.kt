/*
 * Holds ready-made Compose lambdas for the creative editor's buttons, dialogs and toolbar, kept as
 * @JvmField vals on an object so every caller shares one instance per slot and Java sees them as
 * static fields. Text lambdas come in two shapes: (RowScope) ones render InkakoText for row
 * content such as button bodies, and parameterless ones render SimpleDialogText for dialog titles
 * and messages. Icon lambdas take the tint at call time, so the caller picks the colour for
 * enabled, selected or disabled states while the vector and accessibility text stay fixed here.
 */
package com.android.inkako.creation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BorderStyle
import androidx.compose.material.icons.filled.Colorize
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal object CreativeEditorSharedContent {
    /**
     * Ignores its RowScope argument; the parameter only lets the lambda fit a row content slot. It
     * shows the same text as renameLabel below but is a separate instance, so changing one does
     * not change the other.
     */
    @JvmField
    val folderRenameLabel: @Composable (RowScope) -> Unit = { InkakoText("重命名") }

    /**
     * Goes through SimpleDialogText rather than InkakoText and takes no RowScope, so it fits a
     * dialog title slot, not a button body.
     */
    @JvmField
    val newFolderTitle: @Composable () -> Unit = { SimpleDialogText("新建文件夹") }

    /**
     * Every icon lambda in this object follows this shape: a fixed vector, a fixed
     * contentDescription read by accessibility services, and the tint passed in by the caller.
     */
    @JvmField
    val addImageIcon: @Composable (color: Color) -> Unit = { tint: Color ->
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "添加图片",
            tint = tint,
        )
    }

    @JvmField
    val createFolderIcon: @Composable (color: Color) -> Unit = { tint: Color ->
        Icon(
            imageVector = Icons.Default.Folder,
            contentDescription = "创建文件夹",
            tint = tint,
        )
    }

    @JvmField
    val undoIcon: @Composable (color: Color) -> Unit = { tint: Color ->
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Undo,
            contentDescription = "撤销",
            tint = tint,
        )
    }

    @JvmField
    val redoIcon: @Composable (color: Color) -> Unit = { tint: Color ->
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Redo,
            contentDescription = "重做",
            tint = tint,
        )
    }

    @JvmField
    val zoomInIcon: @Composable (color: Color) -> Unit = { tint: Color ->
        Icon(
            imageVector = Icons.Default.ZoomIn,
            contentDescription = "放大",
            tint = tint,
        )
    }

    @JvmField
    val zoomOutIcon: @Composable (color: Color) -> Unit = { tint: Color ->
        Icon(
            imageVector = Icons.Default.ZoomOut,
            contentDescription = "缩小",
            tint = tint,
        )
    }

    @JvmField
    val fitCanvasIcon: @Composable (color: Color) -> Unit = { tint: Color ->
        Icon(
            imageVector = Icons.Default.FitScreen,
            contentDescription = "适应画布",
            tint = tint,
        )
    }

    @JvmField
    val pickColorIcon: @Composable (color: Color) -> Unit = { tint: Color ->
        Icon(
            imageVector = Icons.Default.Colorize,
            contentDescription = "取色",
            tint = tint,
        )
    }

    /**
     * The brush is drawn with the BorderStyle vector; swapping the vector here changes it for
     * every caller of brushIcon.
     */
    @JvmField
    val brushIcon: @Composable (color: Color) -> Unit = { tint: Color ->
        Icon(
            imageVector = Icons.Default.BorderStyle,
            contentDescription = "画笔",
            tint = tint,
        )
    }

    /**
     * Unlike the other icons, the vector comes from CreativeEraserIcon(), which is called again
     * each time this lambda is composed.
     */
    @JvmField
    val eraserIcon: @Composable (color: Color) -> Unit = { tint: Color ->
        Icon(
            imageVector = CreativeEraserIcon(),
            contentDescription = "擦除",
            tint = tint,
        )
    }

    @JvmField
    val deleteLabel: @Composable (RowScope) -> Unit = { InkakoText("删除") }

    /**
     * Same text as cancelLabel, but shaped for a dialog text slot, so the two cannot be swapped.
     */
    @JvmField
    val cancelDialogText: @Composable () -> Unit = { SimpleDialogText("取消") }

    @JvmField
    val moveLabel: @Composable (RowScope) -> Unit = { InkakoText("移动") }

    @JvmField
    val renameLabel: @Composable (RowScope) -> Unit = { InkakoText("重命名") }

    /**
     * Same label as deleteLabel but drawn in the Danger colour; the two are not interchangeable.
     */
    @JvmField
    val dangerDeleteLabel: @Composable (RowScope) -> Unit = { InkakoText("删除", color = InkakoColors.danger) }

    @JvmField
    val saveLabel: @Composable (RowScope) -> Unit = { InkakoText("保存") }

    @JvmField
    val cancelLabel: @Composable (RowScope) -> Unit = { InkakoText("取消") }

    @JvmField
    val saveChangesTitle: @Composable () -> Unit = { SimpleDialogText("保存更改？") }

    /**
     * Body text for the confirm dialog before images are removed from a creation; it states that
     * the source files stay in the image library.
     */
    @JvmField
    val removeImagesMessage: @Composable () -> Unit = { SimpleDialogText("这些图片会从当前创作中移除，原始文件仍会保留在图片库中。") }

    @JvmField
    val removeLabel: @Composable (RowScope) -> Unit = { InkakoText("移除") }

    @JvmField
    val keepLabel: @Composable (RowScope) -> Unit = { InkakoText("保留") }

    @JvmField
    val noticeTitle: @Composable () -> Unit = { SimpleDialogText("提示") }

    /**
     * Message for the notice dialog shown when the palette is full; it tells the user to remove a
     * colour in the editor first.
     */
    @JvmField
    val paletteFullMessage: @Composable () -> Unit =
        { SimpleDialogText("调色板已达到上限，请先在编辑器中移除一个颜色。") }
}
