/*
 * Draws a 34 dp overflow icon button that only opens a menu, by setting the shared expanded flag
 * to true. Closing the menu is left to whoever else writes that flag.
 */
package com.android.inkako

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.inkako.ui.theme.InkakoColors

internal class CloudGalleryHomeMenuButton(
    private val menuExpanded: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = remember { { menuExpanded.value = true; Unit } },
            modifier = Modifier.size(34.dp),
        ) {
            Icon(Icons.Outlined.MoreVert, contentDescription = AppStrings.MoreOptions, tint = InkakoColors.textPrimary)
        }
    }
}
