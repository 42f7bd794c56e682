/*
 * Flattens recommended local albums into one entry per image. Albums matched by the order keys
 * come first, and the other recommended albums follow in list order. Each album's images are taken
 * newest first.
 */
package com.android.inkako.gallery

data class HomeLocalRecommendation(
    val key: String,
    val albumId: String,
    val albumTitle: String,
    val image: LocalAlbumImageRef
)

fun orderedHomeLocalRecommendations(
    albums: List<LocalAlbum>,
    albumOrderKeys: List<String>,
    recommendedAlbumIds: Set<String>
): List<HomeLocalRecommendation> {
    /**
     * Keyed by localAlbumOrderKey, so albumOrderKeys must use that form; if two albums share a
     * key, the last one wins.
     */
    val recommendedAlbums = albums.asSequence()
        .filter { it.id in recommendedAlbumIds }
        .associateBy { localAlbumOrderKey(it.id) }
    val orderedRecommendedAlbums = buildList {
        val added = linkedSetOf<String>()
        albumOrderKeys.forEach { key ->
            recommendedAlbums[key]?.let { album ->
                if (added.add(album.id)) add(album)
            }
        }
        // Recommended albums with no matching order key are appended in their original order; the
        // set skips albums already added.
        albums.filter { it.id in recommendedAlbumIds }.forEach { album ->
            if (added.add(album.id)) add(album)
        }
    }

    val seenUris = linkedSetOf<String>()
    return buildList {
        orderedRecommendedAlbums.forEach { album ->
            album.images
                .sortedByDescending { it.createdAt }
                .forEach { image ->
                    val uri = image.uri.trim()
                    // Blank URIs are dropped, and a URI found in several albums is kept only for
                    // the album ordered first.
                    if (uri.isNotEmpty() && seenUris.add(uri)) {
                        add(
                            HomeLocalRecommendation(
                                key = "local:${album.id}:${image.id}:$uri",
                                albumId = album.id,
                                albumTitle = album.title,
                                image = image
                            )
                        )
                    }
                }
        }
    }
}
