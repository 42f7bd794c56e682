/*
 * Shows the current nickname length against a fixed limit of 24 as small muted text, so 5 renders
 * as "5/24".
 */
package com.android.inkako

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * Only formats the number; it neither checks nor clamps it, so 30 shows as "30/24".
 */
@Composable
private fun NicknameLengthHint(nicknameLength: Int) =
    InkakoText("$nicknameLength/24", Modifier.padding(end = 10.dp), InkakoColors.textMuted, 10.sp)
