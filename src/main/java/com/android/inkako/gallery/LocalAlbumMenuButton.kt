package com.android.inkako.gallery

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws a small overflow (three-dot) icon button whose only job is to open a menu by setting the
 * shared menuExpanded state to true; the menu items set it back to false.
 */
@Composable
internal fun LocalAlbumMenuButton(menuExpanded: MutableState<Boolean>) {
    // The button is 34 dp and its icon 18 dp, the same icon size the dropdown entries use.
    IconButton(
        onClick = { menuExpanded.value = true },
        modifier = Modifier.size(34.dp),
        content = { Icon(Icons.Outlined.MoreVert, contentDescription = null, modifier = Modifier.size(18.dp)) },
    )
}
