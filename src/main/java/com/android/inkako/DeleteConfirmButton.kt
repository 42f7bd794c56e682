package com.android.inkako

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Confirm button for one image; it deletes the image captured here, not whatever pendingDeletion
 * holds at click time.
 */
internal class DeleteConfirmButton(
    private val deletingIds: MutableState<Set<Long>>,
    private val clearing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: InkakoApi,
    private val gallery: RemoteUserGallery,
    private val session: AndroidUserSession,
    private val images: MutableState<List<RemoteUserGalleryImage>>,
    private val context: Context,
    private val image: RemoteUserGalleryImage,
    private val pendingDeletion: MutableState<RemoteUserGalleryImage?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = remember(
                deletingIds,
                clearing,
                scope,
                api,
                gallery,
                session,
                images,
                context,
                image,
            ) {
                {
                    // Pending deletion is cleared before the delete request starts, so the
                    // confirmation state is already gone once deletion begins.
                    setDetailPendingDeletion(pendingDeletion, null)
                    deleteDetailImage(
                        scope = scope,
                        deletingIds = deletingIds,
                        clearing = clearing,
                        api = api,
                        gallery = gallery,
                        session = session,
                        context = context,
                        images = images,
                        image = image,
                    )
                }
            },
            content = ConfirmDeleteLabel,
        )
    }
}
