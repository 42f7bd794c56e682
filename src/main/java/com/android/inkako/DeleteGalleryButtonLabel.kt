/*
 * A RowScope label that ButtonLabels.deleteGallery wraps as button content. It is drawn as bold
 * text in the danger colour.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal object DeleteGalleryButtonLabel {
  @Composable
  operator fun RowScope.invoke() {
    // Confirm label for deleting one cloud gallery (DeleteGalleryButton).
    InkakoText(
      text = "删除",
      color = InkakoColors.danger,
      fontWeight = FontWeight.Bold,
    )
  }
}
