/*
 * Converts albums and their image references to and from org.json trees: encode writes
 * schemaVersion plus an albums array, and decode accepts that shape or alternate key names, fills
 * missing ids and timestamps, and skips unusable entries. Both directions pass albums through
 * LocalAlbumLogic.normalizeAndSort.
 */
package com.android.inkako.gallery

import org.json.JSONArray
import org.json.JSONObject

object LocalAlbumJsonCodec {
    /**
     * Written on encode only; decode neither reads nor checks it.
     */
    const val SCHEMA_VERSION = 1

    fun encode(albums: List<LocalAlbum>): JSONObject {
        val root = JSONObject().put("schemaVersion", SCHEMA_VERSION)
        val albumsJson = JSONArray()

        LocalAlbumLogic.normalizeAndSort(albums).forEach { album ->
            val imagesJson = JSONArray()
            album.images.forEach { imageRef ->
                imagesJson.put(imageRef.toJson())
            }

            albumsJson.put(
                JSONObject()
                    .put("id", album.id)
                    .put("title", album.title)
                    .put("createdAt", album.createdAt)
                    .put("updatedAt", album.updatedAt)
                    .put("images", imagesJson)
            )
        }

        return root.put("albums", albumsJson)
    }

    fun decode(root: JSONObject): List<LocalAlbum> {
        // Accepts the list under albums or items; with neither key the result is an empty list.
        val albumsJson = root.optJSONArray("albums")
            ?: root.optJSONArray("items")
            ?: JSONArray()
        return decode(albumsJson)
    }

    fun decode(albumsJson: JSONArray): List<LocalAlbum> {
        val decoded = mutableListOf<LocalAlbum>()

        for (index in 0 until albumsJson.length()) {
            val albumObject = albumsJson.optJSONObject(index) ?: continue
            // An album without createdAt takes updatedAt, then 0; e.g. only updatedAt 900 gives
            // createdAt 900 and updatedAt 900.
            val createdAt = albumObject.optNonNegativeLong("createdAt")
                ?: albumObject.optNonNegativeLong("updatedAt")
                ?: 0L

            val imagesJson = albumObject.optJSONArray("images") ?: JSONArray()
            val images = mutableListOf<LocalAlbumImageRef>()
            for (imageIndex in 0 until imagesJson.length()) {
                val imageObject = imagesJson.optJSONObject(imageIndex) ?: continue
                // An image with none of the three address keys is dropped, since uri is required.
                val uri = imageObject.optNullableString("uri")
                    ?: imageObject.optNullableString("contentUri")
                    ?: imageObject.optNullableString("localIdentifier")
                    ?: continue

                // A missing id is derived from the uri through LocalAlbumLogic.stableId.
                val imageId = imageObject.optNullableString("id")
                    ?: LocalAlbumLogic.stableId("image", uri)

                // An image without its own timestamp inherits the album's resolved createdAt.
                images += LocalAlbumImageRef(
                    id = imageId,
                    uri = uri,
                    displayName = imageObject.optNullableString("displayName")
                        ?: imageObject.optNullableString("name"),
                    mimeType = imageObject.optNullableString("mimeType"),
                    sizeBytes = imageObject.optNonNegativeLong("sizeBytes")
                        ?: imageObject.optNonNegativeLong("fileSize"),
                    width = imageObject.optPositiveInt("width"),
                    height = imageObject.optPositiveInt("height"),
                    createdAt = imageObject.optNonNegativeLong("createdAt")
                        ?: imageObject.optNonNegativeLong("addedAt")
                        ?: createdAt
                )
            }

            // The fallback id mixes title, createdAt and list index, so an untitled album at index
            // 2 with createdAt 500 gets stableId of the fallback title plus ":500:2", distinct
            // from an identical album at index 3.
            decoded += LocalAlbum(
                id = albumObject.optNullableString("id")
                    ?: LocalAlbumLogic.stableId(
                        "album",
                        "${albumObject.optNullableString("title") ?: "本地图册"}:$createdAt:$index"
                    ),
                title = albumObject.optNullableString("title") ?: "本地图册",
                createdAt = createdAt,
                updatedAt = albumObject.optNonNegativeLong("updatedAt") ?: createdAt,
                images = images
            )
        }

        return LocalAlbumLogic.normalizeAndSort(decoded)
    }

    /**
     * Optional fields are written as JSONObject.NULL rather than Kotlin null, because org.json's
     * put removes a key given null; decode reads both forms as missing.
     */
    private fun LocalAlbumImageRef.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("uri", uri)
            .put("displayName", displayName ?: JSONObject.NULL)
            .put("mimeType", mimeType ?: JSONObject.NULL)
            .put("sizeBytes", sizeBytes ?: JSONObject.NULL)
            .put("width", width ?: JSONObject.NULL)
            .put("height", height ?: JSONObject.NULL)
            .put("createdAt", createdAt)
    }

    private fun JSONObject.optNullableString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        // Non-string values come back as their text form; a value that trims to empty counts as
        // missing.
        return optString(key).trim().takeIf { it.isNotEmpty() }
    }

    private fun JSONObject.optNonNegativeLong(key: String): Long? {
        if (!has(key) || isNull(key)) return null
        // Negative numbers and values optLong cannot read as a number fall back below zero and
        // become null.
        return optLong(key, -1L).takeIf { it >= 0L }
    }

    private fun JSONObject.optPositiveInt(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        // Zero, negatives and unreadable values become null, so a width of 0 is treated like an
        // absent one.
        return optInt(key, 0).takeIf { it > 0 }
    }
}
