package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal object ViewRelatedContentButtonLabel {
  @Composable
  operator fun RowScope.invoke() {
    // Bold fixed-white label, styled the same way as RetryButtonLabel rather than through
    // InkakoColors.
    InkakoText(
      text = "查看相关内容",
      color = Color.White,
      fontWeight = FontWeight.Bold,
    )
  }
}
