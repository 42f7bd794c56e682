/*
 * Shows a 112 dp ring with an icon and drives its colour, icon and scale from two flags. Success
 * wins over active: it picks the success colour and the check mark, and it turns the pulse off.
 * The infinite transition is built on every composition, whatever the flags say. It keeps
 * animating even when the pulse is off; the scale modifier simply ignores its value then.
 */
package com.android.inkako

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp

import com.android.inkako.ui.theme.InkakoColors

/**
 * The NFC mark in a ring that pulses while a scan is active; success replaces it with a check
 * mark in the success colour and stops the pulse.
 */
@Composable
internal fun NfcRecognitionAnimation(
    active: Boolean,
    success: Boolean,
) {
    // One accent feeds both the ring's 13 % fill and the icon tint, so the two always change
    // colour together.
    val accent = if (success) InkakoColors.success else InkakoColors.brand
    // Scales from 1 to 1.12 over 900 ms. RepeatMode.Reverse swings back instead of jumping, so one
    // full in-and-out cycle takes 1800 ms.
    val pulse = rememberInfiniteTransition(label = "nfcPulse").animateFloat(
        initialValue = 1f,
        targetValue = 1.12f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 900), RepeatMode.Reverse),
        label = "nfcPulseScale",
    )
    // At the peak of the pulse the ring draws at about 125 dp (112 × 1.12). Scale only affects
    // drawing, not layout size, so neighbouring layout does not move.
    Box(
        modifier = Modifier
            .size(112.dp)
            .scale(if (active && !success) pulse.value else 1f)
            .clip(CircleShape)
            .background(accent.copy(alpha = 0.13f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no content description, so any spoken meaning must come from nearby text.
        Icon(
            imageVector = if (success) Icons.Filled.Check else Icons.Filled.Nfc,
            contentDescription = null,
            modifier = Modifier.size(52.dp),
            tint = accent,
        )
    }
}
