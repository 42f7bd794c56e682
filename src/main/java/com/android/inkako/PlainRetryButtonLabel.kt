package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.android.inkako.localization.InkakoText

internal object PlainRetryButtonLabel {
  @Composable
  operator fun RowScope.invoke() {
    // Same label as RetryButtonLabel, but with InkakoText's default colour and weight.
    InkakoText("重试")
  }
}
