package com.android.inkako

/**
 * Source texts of shared menu and icon labels; InkakoText translates them when they are shown.
 */
internal object AppStrings {
    const val Reorder = "Reorder"
    const val MoreOptions = "More options"
    const val Delete = "Delete"
}
