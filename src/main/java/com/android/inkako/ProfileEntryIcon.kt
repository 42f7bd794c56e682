/*
 * Draws a profile entry's icon: a Material outlined vector at 22 dp, centred in a 40 dp rounded
 * tile. The tile is filled with the same tint at 12 % alpha. A private extension maps each
 * ProfileIcon value to its vector.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Stars
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * The icon of a profile entry, drawn in its tint on a light square of the same tint.
 */
@Composable
internal fun ProfileEntryIcon(icon: ProfileIcon, tint: Color) {
    // The tile is clipped before its background is drawn, so the fill takes the 12 dp rounded
    // corners.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(tint.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center
    ) {
        // The icon has no content description; the row's title text carries its meaning.
        Icon(
            imageVector = icon.imageVector,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(22.dp)
        )
    }
}

/**
 * This when has no else branch, so a new ProfileIcon value must be given a vector here. Generic
 * falls back to the Apps icon.
 */
private val ProfileIcon.imageVector: ImageVector
    get() = when (this) {
        ProfileIcon.Messages -> Icons.Outlined.Notifications
        ProfileIcon.CastHistory -> Icons.Outlined.History
        ProfileIcon.Devices -> Icons.Outlined.Devices
        ProfileIcon.Favorites -> Icons.Outlined.FavoriteBorder
        ProfileIcon.MyGallery -> Icons.Outlined.PhotoLibrary
        ProfileIcon.CloudGallery -> Icons.Outlined.Cloud
        ProfileIcon.Guide -> Icons.Outlined.Lightbulb
        ProfileIcon.Feedback -> Icons.Outlined.Feedback
        ProfileIcon.Settings -> Icons.Outlined.Settings
        ProfileIcon.Developer -> Icons.Outlined.Code
        ProfileIcon.Score -> Icons.Outlined.Stars
        ProfileIcon.Generic -> Icons.Outlined.Apps
    }
