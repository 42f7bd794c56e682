/*
 * Builds the confirm button of a delete dialog for one gallery image: a click clears the
 * pending-deletion state, which closes the prompt, and then starts the delete. The delete is
 * refused while the whole gallery is being cleared, or while the same image is already being
 * deleted. Otherwise the image id stays in deletingIds until the request on the coroutine scope
 * ends, so other views can show progress. On success the image is filtered out of the shared
 * images list, and on failure a short toast shows the error text.
 */
package com.android.inkako

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.font.FontWeight
import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.InkakoToast
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.launch

/**
 * Holds every state and service the click needs, so the button can be handed around as a plain
 * composable lambda.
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
        // The click lambda is remembered with the captured values as keys, so a recomposition with
        // the same values reuses the same lambda.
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
                    // Cleared first so the confirmation closes at once, whatever the delete does
                    // later.
                    pendingDeletion.value = null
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

/**
 * Shared label for the confirm button, drawn bold in the danger color.
 */
internal val ConfirmDeleteLabel: @Composable RowScope.() -> Unit = {
    InkakoText("删除", color = InkakoColors.danger, fontWeight = FontWeight.Bold)
}

// Deletes one image of the gallery and drops it from the list; a failure is shown as a toast.
private fun deleteDetailImage(
    scope: CoroutineScope,
    deletingIds: MutableState<Set<Long>>,
    clearing: MutableState<Boolean>,
    api: InkakoApi,
    gallery: RemoteUserGallery,
    session: AndroidUserSession,
    context: Context,
    images: MutableState<List<RemoteUserGalleryImage>>,
    image: RemoteUserGalleryImage,
) {
    // Example: if id 7 is already in deletingIds, a second tap returns here and no second request
    // is sent.
    if (clearing.value || image.id in deletingIds.value) return
    deletingIds.value = deletingIds.value + image.id
    scope.launch {
        runCatching { api.deleteUserGalleryImage(gallery.id, image.id, session.token) }
            .onSuccess { images.value = images.value.filterNot { it.id == image.id } }
            .onFailure { InkakoToast.makeText(context, it.message ?: "删除失败", InkakoToast.LENGTH_SHORT).show() }
        // Placed after both branches, because runCatching captures a throw, so the id leaves
        // deletingIds whether the request succeeded or failed.
        deletingIds.value = deletingIds.value - image.id
    }
}
