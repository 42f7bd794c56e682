/*
 * Renders the cancel button label inside a Row, using InkakoText's default colour and weight.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.android.inkako.localization.InkakoText

internal object CancelButtonLabel {
  @Composable
  operator fun RowScope.invoke() {
    InkakoText("取消")
  }
}
