/*
 * Label for a mark-all-read button. As a RowScope extension of invoke, it is called like a
 * function from a button's row content.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal object MarkAllReadButtonLabel {
  @Composable
  operator fun RowScope.invoke() {
    // Brand colour at default weight, styled like RefreshButtonLabel.
    InkakoText(
      text = "全部已读",
      color = InkakoColors.brand,
    )
  }
}
