/*
 * Keeps the locally stored album list consistent and applies edits to it as pure functions over
 * immutable lists. normalizeAndSort is the shared step. It repairs blank or duplicate album and
 * image ids, drops blank or repeated image URIs, clamps timestamps and sizes, and orders albums so
 * the most recently updated comes first. Each edit finds its album by id, builds a replacement and
 * returns the normalized list in a LocalAlbumMutation with a changed flag. Delete and image
 * removal also report URIs that no remaining album points to.
 */
package com.android.inkako.gallery

import java.util.UUID

object LocalAlbumLogic {
    const val DEFAULT_TITLE = "本地图册"

    /**
     * Ids are claimed in list order, so when two albums share an id the first one keeps it and
     * later ones get a derived id.
     */
    fun normalizeAndSort(albums: List<LocalAlbum>): List<LocalAlbum> {
        val seenAlbumIds = linkedSetOf<String>()
        // A blank or already-claimed id is replaced by stableId over title, createdAt and list
        // index, so the same input list yields the same ids on every call.
        val normalized = albums.mapIndexed { albumIndex, rawAlbum ->
            val albumId = rawAlbum.id.trim()
                .takeIf(String::isNotEmpty)
                ?.takeIf(seenAlbumIds::add)
                ?: stableId("album", "${rawAlbum.title}:${rawAlbum.createdAt}:$albumIndex").also(seenAlbumIds::add)
            // The URI and image-id sets are per album, so one picture may appear in several
            // albums.
            val seenUris = linkedSetOf<String>()
            val seenImageIds = linkedSetOf<String>()
            val images = rawAlbum.images.mapNotNull { rawImage ->
                    val uri = rawImage.uri.trim()
                    // Blank URIs are dropped, and so is any later repeat of a URI within the
                    // album; the first occurrence wins.
                    if (uri.isEmpty() || !seenUris.add(uri)) {
                        return@mapNotNull null
                    }
                    var imageId = rawImage.id.trim().ifEmpty { stableId("image", uri) }
                    var attempt = 0
                    // On an id clash the id is rederived from the URI plus a counter. A second
                    // image with id x becomes stableId over uri:0, then uri:1 if that is also
                    // taken.
                    while (!seenImageIds.add(imageId)) {
                        imageId = stableId("image", "$uri:$attempt")
                        attempt += 1
                    }
                    // Negative sizes and non-positive dimensions become null, meaning unknown.
                    rawImage.copy(
                        id = imageId,
                        uri = uri,
                        displayName = rawImage.displayName?.trim()?.takeIf(String::isNotEmpty),
                        mimeType = rawImage.mimeType?.trim()?.takeIf(String::isNotEmpty),
                        sizeBytes = rawImage.sizeBytes?.takeIf { it >= 0L },
                        width = rawImage.width?.takeIf { it > 0 },
                        height = rawImage.height?.takeIf { it > 0 },
                        createdAt = rawImage.createdAt.coerceAtLeast(0L),
                    )
                }
            val createdAt = rawAlbum.createdAt.coerceAtLeast(0L)
            // updatedAt never falls below createdAt or the newest image's createdAt. For example,
            // createdAt -5, updatedAt 3 and an image created at 10 give createdAt 0 and updatedAt
            // 10.
            val updatedAt = rawAlbum.updatedAt.coerceAtLeast(createdAt)
            rawAlbum.copy(
                id = albumId,
                title = normalizeTitle(rawAlbum.title),
                createdAt = createdAt,
                updatedAt = maxOf(updatedAt, images.maxOfOrNull(LocalAlbumImageRef::createdAt) ?: createdAt),
                images = images,
            )
        }
        // The sort is stable, so albums with equal updatedAt keep their input order.
        return normalized.sortedByDescending(LocalAlbum::updatedAt)
    }

    fun create(
        albums: List<LocalAlbum>,
        title: String,
        now: Long,
        id: String,
    ): LocalAlbumMutation {
        val album = LocalAlbum(
            id = id,
            title = normalizeTitle(title),
            createdAt = now,
            updatedAt = now,
        )
        // The new album is appended and the whole list is renormalized, placing it by its
        // updatedAt of now.
        return LocalAlbumMutation(normalizeAndSort(albums + album), album, changed = true)
    }

    fun rename(
        albums: List<LocalAlbum>,
        albumId: String,
        title: String,
        now: Long,
    ): LocalAlbumMutation {
        // An unknown id returns the normalized list with album null and changed false.
        val current = albums.firstOrNull { it.id == albumId } ?: return unchanged(albums)
        // A blank title keeps the current one, so renaming to spaces changes nothing and leaves
        // updatedAt alone.
        val nextTitle = title.trim().ifEmpty { current.title }
        if (nextTitle == current.title) {
            return LocalAlbumMutation(normalizeAndSort(albums), current, changed = false)
        }
        val updated = current.copy(title = nextTitle, updatedAt = now)
        return LocalAlbumMutation(
            albums = normalizeAndSort(albums.map { if (it.id == albumId) updated else it }),
            album = updated,
            changed = true,
        )
    }

    fun delete(albums: List<LocalAlbum>, albumId: String): LocalAlbumMutation {
        val removed = albums.firstOrNull { it.id == albumId } ?: return unchanged(albums)
        // removed is only the first match, but every album with that id is filtered out.
        val kept = albums.filterNot { it.id == albumId }
        val remaining = normalizeAndSort(kept)
        // Orphans are the deleted album's URIs that no kept album references. Deleting an album
        // holding A and B while another album holds B reports only A.
        return LocalAlbumMutation(
            albums = remaining,
            album = null,
            changed = true,
            orphanedUris = orphanedUris(removed.images.map(LocalAlbumImageRef::uri), kept),
        )
    }

    fun addImages(
        albums: List<LocalAlbum>,
        albumId: String,
        candidates: List<LocalAlbumImageRef>,
        now: Long,
    ): LocalAlbumMutation {
        val current = albums.firstOrNull { it.id == albumId } ?: return unchanged(albums)
        val existingUris = current.images.mapTo(linkedSetOf(), LocalAlbumImageRef::uri)
        val additions = candidates.mapNotNull { rawCandidate ->
            val uri = rawCandidate.uri.trim()
            // existingUris starts with the album's URIs and grows with each candidate, so
            // duplicates among the candidates are skipped too.
            if (uri.isEmpty() || !existingUris.add(uri)) {
                return@mapNotNull null
            }
            // Only the URI is cleaned here; ids and the other fields are fixed by the
            // normalizeAndSort call below.
            rawCandidate.copy(uri = uri)
        }
        if (additions.isEmpty()) {
            return LocalAlbumMutation(normalizeAndSort(albums), current, changed = false)
        }
        // New images go in front of the existing ones.
        val updated = current.copy(
            updatedAt = now,
            images = additions + current.images,
        )
        val nextAlbums = normalizeAndSort(albums.map { if (it.id == albumId) updated else it })
        return LocalAlbumMutation(
            albums = nextAlbums,
            // The normalized album, so its images carry the same ids as the stored list.
            album = nextAlbums.firstOrNull { it.id == albumId } ?: updated,
            changed = true,
        )
    }

    fun removeImages(
        albums: List<LocalAlbum>,
        albumId: String,
        imageIds: Set<String>,
        now: Long,
    ): LocalAlbumMutation {
        val current = albums.firstOrNull { it.id == albumId } ?: return unchanged(albums)
        if (imageIds.isEmpty()) {
            return LocalAlbumMutation(normalizeAndSort(albums), current, changed = false)
        }
        // Matching uses the image ids in albums as given, before any normalization.
        val removed = current.images.filter { it.id in imageIds }
        if (removed.isEmpty()) {
            return LocalAlbumMutation(normalizeAndSort(albums), current, changed = false)
        }
        val updated = current.copy(
            updatedAt = now,
            images = current.images.filter { it.id !in imageIds },
        )
        val replaced = albums.map { if (it.id == albumId) updated else it }
        val nextAlbums = normalizeAndSort(replaced)
        // The orphan check runs on the replaced list, so a removed URI still held by this album or
        // any other is not reported.
        return LocalAlbumMutation(
            albums = nextAlbums,
            album = updated,
            changed = true,
            orphanedUris = orphanedUris(removed.map(LocalAlbumImageRef::uri), replaced),
        )
    }

    /**
     * Gathers the image URIs of all albums into one set, merging duplicates.
     */
    fun referencedUris(albums: List<LocalAlbum>): Set<String> {
        return albums
            .flatMap(LocalAlbum::images)
            .map(LocalAlbumImageRef::uri)
            .toSet()
    }

    private fun orphanedUris(
        candidateUris: Collection<String>,
        remainingAlbums: List<LocalAlbum>,
    ): Set<String> {
        val referenced = referencedUris(remainingAlbums)
        return candidateUris.filterNot(referenced::contains).toSet()
    }

    /**
     * Even when nothing matches, the list comes back normalized.
     */
    private fun unchanged(albums: List<LocalAlbum>): LocalAlbumMutation {
        return LocalAlbumMutation(normalizeAndSort(albums), album = null, changed = false)
    }

    private fun normalizeTitle(value: String): String {
        return value.trim().ifEmpty { DEFAULT_TITLE }
    }

    /**
     * The UUID is name-based on kind and value, so equal inputs always give the same id, and
     * different kinds cannot collide on the same value.
     */
    fun stableId(kind: String, value: String): String {
        return UUID.nameUUIDFromBytes("inkako-local-$kind:$value".toByteArray(Charsets.UTF_8)).toString()
    }
}
