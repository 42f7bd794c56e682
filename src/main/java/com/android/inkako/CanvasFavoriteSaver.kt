/*
 * Saves a canvas bitmap as a favorite on the IO dispatcher, then refreshes the observed favorite
 * list.
 */
package com.android.inkako

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.android.inkako.creation.CreativeProjectRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CanvasFavoriteSaver(
    private val store: InkakoStore,
    private val favoriteCards: MutableState<List<RemoteCard>>,
) {
    suspend operator fun invoke(
        bitmap: Bitmap,
        record: CreativeProjectRecord,
    ) {
        withContext(Dispatchers.IO) {
            AddCanvasFavoriteAction(
                store = store,
                record = record,
                bitmap = bitmap,
            )()
        }
        // This runs only after the IO write has returned and the coroutine is back on the caller's
        // context, so the reread includes the new favorite.
        favoriteCards.value = store.readFavoriteCards()
    }
}
