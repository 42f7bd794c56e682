package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.android.inkako.localization.InkakoText

internal object MainActivityLambda103 {
  @Composable
  operator fun RowScope.invoke() {
    // Same label as MainActivityLambda102, but with InkakoText's default colour and weight.
    InkakoText("重试")
  }
}
