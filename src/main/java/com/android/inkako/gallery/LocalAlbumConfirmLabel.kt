/*
 * Shows the given confirm label in bold through InkakoText, inside a Row scope.
 */
package com.android.inkako.gallery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.android.inkako.localization.InkakoText

@Composable
internal fun RowScope.LocalAlbumConfirmLabel(confirmLabel: String) {
    InkakoText(confirmLabel, fontWeight = FontWeight.Bold)
}
