/*
 * Shows the dropdown's single Reorder item. Choosing it first collapses the menu by writing false
 * to the shared expanded state, then runs the reorder callback.
 */
package com.android.inkako

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal class CloudGalleryHomeDropdownContent(
    private val onReorder: () -> Unit,
    private val menuExpanded: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(dropdownScope: androidx.compose.foundation.layout.ColumnScope) {
        DropdownMenuItem(
            text = { InkakoText(AppStrings.Reorder, color = InkakoColors.textPrimary) },
            onClick = remember(onReorder) { { menuExpanded.value = false; onReorder() } },
            leadingIcon = { Icon(Icons.Outlined.DragIndicator, contentDescription = null, tint = InkakoColors.textPrimary) },
        )
    }
}
