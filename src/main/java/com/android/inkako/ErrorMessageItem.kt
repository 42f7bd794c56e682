/*
 * Shows the shared error message in small danger-coloured text as a grid item.
 */
package com.android.inkako

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

private class ErrorMessageItem(
    private val errorMessage: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        InkakoText(
            errorMessage.value,
            modifier = Modifier.padding(8.dp),
            color = InkakoColors.danger,
            fontSize = 12.sp,
        )
    }
}
