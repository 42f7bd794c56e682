package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal object MainActivityLambda106 {
  @Composable
  operator fun RowScope.invoke() {
    // Brand colour at default weight, styled like MainActivityLambda105.
    InkakoText(
      text = "全部已读",
      color = InkakoColors.brand,
    )
  }
}
