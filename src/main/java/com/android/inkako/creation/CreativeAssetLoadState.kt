/*
 * Pairs an optional bitmap with a flag recording whether its load has resolved.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

data class CreativeAssetLoadState(
    val bitmap: Bitmap?,
    val resolved: Boolean
)
