package com.android.inkako.gallery

import android.content.Context
import org.json.JSONArray

/**
 * The user's order of the gallery home albums, as order keys (localAlbumOrderKey for local
 * albums). The album index re-sorts by updatedAt on every write, so the order is kept here, in its
 * own SharedPreferences file, beside the index.
 */
class GalleryAlbumOrderStore(
    context: Context,
) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Unreadable JSON gives an empty order; blank and repeated keys are skipped.
     */
    fun readOrderKeys(): List<String> =
        runCatching {
            val array = JSONArray(prefs.getString(ORDER_KEYS_KEY, "[]").orEmpty())
            (0 until array.length())
                .map { index -> array.optString(index).trim() }
                .filter(String::isNotEmpty)
                .distinct()
        }.getOrDefault(emptyList())

    fun saveOrderKeys(
        keys: List<String>,
    ) {
        val array = JSONArray()
        keys.distinct().forEach { key -> array.put(key) }
        prefs.edit().putString(ORDER_KEYS_KEY, array.toString()).apply()
    }

    /**
     * Drops the key of a deleted album, so a later album can never inherit its place.
     */
    fun removeOrderKey(
        key: String,
    ) {
        val keys = readOrderKeys()
        if (key in keys) {
            saveOrderKeys(keys - key)
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "inkako_gallery_order"
        const val ORDER_KEYS_KEY = "gallery.albumOrderKeys"
    }
}

/**
 * Albums named in orderKeys come first, in that order; the rest (albums added since the order was
 * saved) follow in list order, as orderedHomeLocalRecommendations orders them. Keys of albums that
 * no longer exist are ignored.
 */
fun orderedLocalAlbums(
    albums: List<LocalAlbum>,
    orderKeys: List<String>,
): List<LocalAlbum> {
    val albumsByKey = albums.associateBy { album -> localAlbumOrderKey(album.id) }
    val added = linkedSetOf<String>()
    return buildList {
        orderKeys.forEach { key ->
            albumsByKey[key]?.let { album ->
                if (added.add(album.id)) add(album)
            }
        }
        albums.forEach { album ->
            if (added.add(album.id)) add(album)
        }
    }
}
