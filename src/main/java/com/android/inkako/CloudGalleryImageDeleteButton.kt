/*
 * Renders a 32 dp delete icon in the danger colour that forwards clicks to onDelete. While
 * deleting is true the button is disabled, so repeated taps cannot trigger onDelete again until
 * deleting turns false.
 */
package com.android.inkako

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.inkako.ui.theme.InkakoColors

internal class CloudGalleryImageDeleteButton(
    private val deleting: Boolean,
    private val onDelete: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onDelete,
            modifier = Modifier.size(32.dp),
            enabled = !deleting,
        ) {
            Icon(
                imageVector = Icons.Outlined.Delete,
                contentDescription = AppStrings.Delete,
                tint = InkakoColors.danger,
            )
        }
    }
}
