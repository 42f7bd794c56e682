/*
 * Confirmation step for deleting a local album. It puts the album title into the translated
 * message and only reports the choice through onConfirm or onDismiss, deleting nothing itself.
 */
package com.android.inkako.gallery

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoFormat
import com.android.inkako.ui.theme.InkakoColors

/**
 * Asks before an album is deleted. Only the album's index entry goes; the images stay in the
 * system gallery.
 */
@Composable
internal fun LocalAlbumDeleteDialog(
    album: LocalAlbum,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // A back press or a tap outside goes to onDismiss, the same as the cancel button, so only the
    // confirm button reaches onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { InkakoText("删除图册") },
        text = {
            InkakoText(
                inkakoFormat("删除“%@”后，其中的图片仍保留在系统相册中", album.title),
                color = InkakoColors.textSecondary
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                LocalAlbumConfirmLabel("删除")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                InkakoText("取消")
            }
        }
    )
}
