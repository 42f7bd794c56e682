/*
 * Shares Compose lambdas for the creative home screen, using the same single-instance @JvmField
 * pattern as the editor content. The dialog and selection labels set their own colour and SemiBold
 * weight instead of relying on defaults. The blank grid cells reserve fixed height inside a lazy
 * grid.
 */
package com.android.inkako.creation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal object CreativeHomeSharedContent {
    /**
     * Secondary text colour, so cancel reads as less prominent than the danger-coloured delete
     * next to it.
     */
    @JvmField
    val dialogCancelLabel: @Composable (RowScope) -> Unit =
        { InkakoText("取消", color = InkakoColors.textSecondary, fontWeight = FontWeight.SemiBold) }

    @JvmField
    val dialogDeleteLabel: @Composable (RowScope) -> Unit =
        { InkakoText("删除", color = InkakoColors.danger, fontWeight = FontWeight.SemiBold) }

    /**
     * A grid item that only reserves 100 dp of blank height; secondBlankGridCell is identical.
     */
    @JvmField
    val firstBlankGridCell: @Composable LazyGridItemScope.() -> Unit =
        { Spacer(modifier = Modifier.height(100.dp)) }

    @JvmField
    val secondBlankGridCell: @Composable LazyGridItemScope.() -> Unit =
        { Spacer(modifier = Modifier.height(100.dp)) }

    /**
     * Same text, colour and weight as dialogDeleteLabel but a separate instance, so restyling one
     * leaves the other unchanged.
     */
    @JvmField
    val selectionDeleteLabel: @Composable (RowScope) -> Unit =
        { InkakoText("删除", color = InkakoColors.danger, fontWeight = FontWeight.SemiBold) }
}
