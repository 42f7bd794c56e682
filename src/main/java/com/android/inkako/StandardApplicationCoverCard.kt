/*
 * Renders one application slot record as a tappable card. A box sized to the screen's aspect ratio
 * holds the cover bitmap, a spinner or a plus icon, and the slot name and a pending-sync note sit
 * below it. The caller supplies the bitmap and the loading flag. The card only chooses what to
 * draw and forwards taps to onOpen while enabled.
 */
package com.android.inkako

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.bluetooth.StandardApplicationSlotRecord
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * One application slot: its cover at the screen's aspect ratio (a spinner while covers load, a
 * plus for an empty slot), its name and whether it still waits to be synced.
 */
@Composable
internal fun StandardApplicationCoverCard(
    record: StandardApplicationSlotRecord,
    cover: android.graphics.Bitmap?,
    loading: Boolean,
    screenRatio: Float,
    enabled: Boolean,
    onOpen: () -> Unit,
) {
    // One shape is shared by clip and border, so the outline matches the clipped corners.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onOpen),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // aspectRatio derives height from width: a 120 dp wide card with ratio 0.75 is 160 dp
        // tall. Compose's aspectRatio requires a ratio above zero.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(screenRatio)
                .clip(shape)
                .background(InkakoColors.screenPaper)
                .border(1.dp, InkakoColors.border, shape),
            contentAlignment = Alignment.Center,
        ) {
            // Order matters here. A cover that is present is drawn even while loading is true, the
            // spinner shows only when there is no cover, and the plus only when there is neither.
            when {
                cover != null -> Image(
                    bitmap = cover.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                loading -> CircularProgressIndicator(modifier = Modifier.size(22.dp), color = InkakoColors.brand, strokeWidth = 2.dp)
                else -> Icon(Icons.Filled.Add, contentDescription = null, tint = InkakoColors.textMuted)
            }
        }
        // Without a display name the slot falls back to its one-based number; for example,
        // slotIndex 0 gives "应用 1".
        InkakoText(record.displayName ?: "应用 ${record.slotIndex + 1}", color = InkakoColors.textPrimary, fontSize = 12.sp)
        // A dirty record gets the amber pending-sync note under its name.
        if (record.isDirty) InkakoText("待同步", color = InkakoColors.warning, fontSize = 11.sp)
    }
}
