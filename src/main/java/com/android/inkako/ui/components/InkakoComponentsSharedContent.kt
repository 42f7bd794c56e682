/*
 * Holds reusable composable lambdas that render button samples: a back-arrow icon, an unlabeled
 * plus icon, a row containing two buttons and an icon button, and a single standalone button. Each
 * lambda is a val on one object, so it is initialized once and can be invoked from any composable
 * in the module.
 */
package com.android.inkako.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object InkakoComponentsSharedContent {
  /**
   * Unlike addIcon, this carries a spoken label, and its size is fixed at 20dp.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "返回",
      modifier = Modifier.size(20.dp),
    )
  }

  /**
   * With no label, screen readers skip this icon. It is reused as the icon of the button in
   * buttonSamples.
   */
  internal val addIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Add,
      contentDescription = null,
    )
  }

  /**
   * Items sit 8dp apart and align to their top edges.
   */
  internal val buttonSamples: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(16.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // No variant or size is passed, so the button's defaults apply.
      InkakoButton(
        text = "主要操作",
        onClick = {
        },
      )
      InkakoButton(
        text = "次要操作",
        onClick = {
        },
        variant = InkakoButtonVariant.Secondary,
        size = InkakoButtonSize.Compact,
      )
      // The click handlers are empty, so taps do nothing.
      InkakoIconButton(
        onClick = {
        },
        icon = addIcon,
      )
    }
  }

  /**
   * No theme or colour argument is passed, so its appearance depends on where it is shown.
   */
  internal val darkModeButtonSample: @Composable () -> Unit = {
    InkakoButton(
      text = "深色模式",
      onClick = {
      },
      modifier = Modifier.padding(16.dp),
    )
  }
}
