/*
 * Shows one NFC device as a row, with a picture on the left and the device's name and description
 * on the right. The picture is a bitmap from RemoteImageCache, loaded on the IO dispatcher inside
 * produceState. Until a bitmap arrives, or when the cache gives null, the NFC icon stands in. The
 * load restarts whenever styleImageUrl changes and is cancelled if the card leaves the
 * composition.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.Icon
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * Summary of a scanned device: the matched style image once it has loaded, otherwise the NFC mark,
 * then the display name and the size, colour, scan and power description.
 */
@Composable
internal fun NfcDeviceCard(device: AndroidNfcDevice) {
    val shape = RoundedCornerShape(16.dp)
    val context = LocalContext.current
    // Starts as null. produceState ties the loader to styleImageUrl, and withContext moves the
    // cache read off the main thread.
    val styleImage = produceState<android.graphics.Bitmap?>(null, device.styleImageUrl) {
        value = withContext(Dispatchers.IO) { RemoteImageCache.load(context, device.styleImageUrl) }
    }.value
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(InkakoColors.surfaceRaised)
            .border(1.dp, InkakoColors.border, shape)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null covers both a load still running and one that produced no bitmap; in either case
        // the icon takes the picture's place.
        if (styleImage != null) {
            // Fit scales the whole bitmap into the 56 dp square without cropping, so images that
            // are not square leave empty bands.
            Image(
                bitmap = styleImage.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Fit,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Nfc,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = InkakoColors.brand,
            )
        }
        // weight(1f) gives the text the width left after the picture and the spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            InkakoText(
                text = device.displayName,
                color = InkakoColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            InkakoText(
                text = device.description,
                color = InkakoColors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
}
