package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal object MainActivityLambda100 {
  @Composable
  operator fun RowScope.invoke() {
    // Same label as MainActivityLambda10, but with secondary colour and bold weight.
    InkakoText(
      text = "取消",
      color = InkakoColors.textSecondary,
      fontWeight = FontWeight.Bold,
    )
  }
}
