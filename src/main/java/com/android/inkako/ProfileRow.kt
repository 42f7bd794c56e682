/*
 * Describes one profile-list row: title, subtitle and target destination, with a Generic icon
 * tinted in the brand colour unless set.
 */
package com.android.inkako

import androidx.compose.ui.graphics.Color
import com.android.inkako.ui.theme.InkakoColors

internal data class ProfileRow(
    val title: String,
    val subtitle: String,
    val destination: AppDestination,
    val icon: ProfileIcon = ProfileIcon.Generic,
    val iconColor: Color = InkakoColors.brand,
)
