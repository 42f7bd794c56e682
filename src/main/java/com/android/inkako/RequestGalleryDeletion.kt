/*
 * Stores the gallery in pendingDeletion, which marks it as waiting for confirmation; nothing is
 * deleted here.
 */
package com.android.inkako

import androidx.compose.runtime.MutableState

internal class RequestGalleryDeletion(
    private val gallery: RemoteUserGallery,
    private val pendingDeletion: MutableState<RemoteUserGallery?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeletion.value = gallery
    }
}
