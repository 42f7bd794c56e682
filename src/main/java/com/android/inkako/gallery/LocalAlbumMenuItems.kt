/*
 * Fills a dropdown menu column with Reorder, Rename and Delete entries for a local album. Each
 * entry first clears the shared menuExpanded flag that LocalAlbumMenuButton sets, then runs its
 * callback, so the menu is already dismissed when the action starts. Reorder is the only optional
 * entry.
 */
package com.android.inkako.gallery

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.inkako.localization.InkakoText

@Composable
internal fun ColumnScope.LocalAlbumMenuItems(
    onReorder: (() -> Unit)?,
    menuExpanded: MutableState<Boolean>,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // A null onReorder removes the Reorder entry entirely instead of showing it disabled.
    if (onReorder != null) {
        DropdownMenuItem(
            text = { InkakoText("Reorder") },
            leadingIcon = { Icon(Icons.Outlined.Menu, contentDescription = null, modifier = Modifier.size(18.dp)) },
            onClick = {
                menuExpanded.value = false
                onReorder()
            },
        )
    }
    DropdownMenuItem(
        text = { InkakoText("Rename") },
        leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(18.dp)) },
        onClick = {
            menuExpanded.value = false
            onRename()
        },
    )
    // Delete calls onDelete straight away; this menu adds no confirmation step.
    DropdownMenuItem(
        text = { InkakoText("Delete") },
        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null, modifier = Modifier.size(18.dp)) },
        onClick = {
            menuExpanded.value = false
            onDelete()
        },
    )
}
