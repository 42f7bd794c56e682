/*
 * Renders the remove-from-favourites button label inside a Row as bold text.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal object UnfavoriteButtonLabel {
  @Composable
  operator fun RowScope.invoke() {
    // InkakoColors.danger is used by no other label in this package, setting this action apart.
    InkakoText(
      text = "取消收藏",
      color = InkakoColors.danger,
      fontWeight = FontWeight.Bold,
    )
  }
}
