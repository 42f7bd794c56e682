/*
 * Stores albums as a JSON index file in the app's private files directory, and manages persistent
 * read grants for the content URIs the albums point at. Each public method takes a lock shared per
 * index path, reads the whole index, asks LocalAlbumLogic for a mutation, and writes the result
 * back by writing a temporary file and moving it over the index. Read grants that a mutation
 * reports as orphaned are released only after the write succeeds. Adding images first checks or
 * takes read access for each URI, drops unreadable ones, and queries their metadata; if the write
 * then fails, grants taken during that call are released. The read-only methods turn a corrupt or
 * unreadable index into an empty list, while the mutating methods let the error propagate.
 */
package com.android.inkako.gallery

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class LocalAlbumStore(
    context: Context,
) {
    /**
     * The application context is kept rather than the caller's, so a store built from an Activity
     * does not hold on to that Activity.
     */
    private val appContext = context.applicationContext
    private val contentResolver = appContext.contentResolver
    /**
     * The directory is not created here; persistAlbums creates it on the first write.
     */
    private val rootDirectory = File(appContext.filesDir, DIRECTORY_NAME)
    private val indexFile = File(rootDirectory, INDEX_FILE_NAME)

    // Shared by every store instance that points at the same index file.
    private val lock =
        locksByPath.computeIfAbsent(
            indexFile.absolutePath,
        ) {
            // computeIfAbsent runs atomically on ConcurrentHashMap, so two instances built at the
            // same moment for one path still receive the same monitor object.
            Any()
        }

    fun loadAlbums(): List<LocalAlbum> =
        synchronized(lock) {
            // Any read or parse failure becomes an empty list here. The mutating methods call
            // readAlbums without this guard, so a corrupt index makes them throw rather than
            // overwrite the file with an empty list.
            runCatching { readAlbums() }.getOrDefault(emptyList())
        }

    fun findAlbum(
        albumId: String,
    ): LocalAlbum? =
        synchronized(lock) {
            runCatching { readAlbums() }.getOrDefault(emptyList()).firstOrNull { album ->
                album.id == albumId
            }
        }

    fun createAlbum(
        title: String,
    ): LocalAlbum =
        synchronized(lock) {
            // Reading inside the lock serializes the whole read-modify-write against every other
            // instance in the process that uses this index.
            val current = readAlbums()
            val mutation =
                LocalAlbumLogic.create(
                    albums = current,
                    title = title,
                    now = System.currentTimeMillis(),
                    id = UUID.randomUUID().toString(),
                )
            persistAlbums(mutation.albums)
            // The new album is looked up by the id the mutation reports. If it is missing,
            // checkNotNull throws IllegalStateException after the index has already been written.
            checkNotNull(mutation.albums.firstOrNull { album -> album.id == mutation.album?.id })
        }

    fun renameAlbum(
        albumId: String,
        title: String,
    ): LocalAlbum? =
        synchronized(lock) {
            val current = readAlbums()
            val mutation =
                LocalAlbumLogic.rename(
                    albums = current,
                    albumId = albumId,
                    title = title,
                    now = System.currentTimeMillis(),
                )
            // An unchanged rename skips the write. The method still returns the stored album, or
            // null for an unknown id.
            if (mutation.changed) {
                persistAlbums(mutation.albums)
            }
            mutation.albums.firstOrNull { album -> album.id == albumId }
        }

    fun deleteAlbum(
        albumId: String,
    ): Boolean =
        synchronized(lock) {
            val current = readAlbums()
            val mutation = LocalAlbumLogic.delete(current, albumId)
            if (!mutation.changed) {
                return false
            }
            // The album is removed from disk before its grants are released, so a failed write
            // leaves grants in place for URIs the stored index still references.
            persistAlbums(mutation.albums)
            mutation.orphanedUris.forEach(::releaseReadPermission)
            true
        }

    fun addImages(
        albumId: String,
        uris: List<Uri>,
    ): LocalAlbum? =
        synchronized(lock) {
            val current = readAlbums()
            val album = current.firstOrNull { candidate -> candidate.id == albumId } ?: return null
            // URIs are compared as strings throughout this method, both for the stored ones and
            // the requested ones.
            val existingUris = album.images.mapTo(linkedSetOf()) { image -> image.uri }
            // Example: the request [a, a, b] against an album already holding b leaves [a].
            val requestedUris =
                uris
                    .distinctBy(Uri::toString)
                    .filterNot { uri -> uri.toString() in existingUris }
            if (requestedUris.isEmpty()) {
                return album
            }
            // Records only the grants newly taken by this call, so they can be rolled back.
            val takenUris = linkedSetOf<String>()
            // URIs that any album referenced before this change are never released by this method,
            // because other images still depend on their grants.
            val referencedBeforeChange = LocalAlbumLogic.referencedUris(current)
            val persistedUris = persistedReadPermissionUris().toMutableSet()
            val addedAtMillis = System.currentTimeMillis()
            val images =
                requestedUris.mapNotNull { uri ->
                    val uriString = uri.toString()
                    val alreadyPersisted = uriString in persistedUris
                    // takeReadPermission is called only when no persisted read grant already
                    // exists for the URI.
                    val takenPermission = alreadyPersisted || takeReadPermission(uri)
                    if (takenPermission && !alreadyPersisted) {
                        takenUris += uriString
                        persistedUris += uriString
                    }
                    // Without a grant, a MediaStore URI is still accepted if the app holds the
                    // media read permission. Any other URI is skipped.
                    if (!takenPermission && !hasBroadMediaReadAccess(uri)) {
                        return@mapNotNull null
                    }
                    if (!canRead(uri)) {
                        // A grant taken just now for an unreadable URI is released again, unless
                        // an album already referenced that URI before this call.
                        if (uriString in takenUris && uriString !in referencedBeforeChange) {
                            releaseReadPermission(uriString)
                            takenUris -= uriString
                        }
                        return@mapNotNull null
                    }
                    val metadata = queryMetadata(uri)
                    LocalAlbumImageRef(
                        id = UUID.randomUUID().toString(),
                        uri = uriString,
                        displayName = metadata.displayName,
                        mimeType = metadata.mimeType,
                        sizeBytes = metadata.sizeBytes,
                        width = metadata.width,
                        height = metadata.height,
                        createdAt = addedAtMillis,
                    )
                }
            // No URI survived, so nothing is written. Any grant taken for a rejected URI was
            // already released above, unless it was referenced before.
            if (images.isEmpty()) {
                return album
            }
            val mutation =
                LocalAlbumLogic.addImages(
                    albums = current,
                    albumId = albumId,
                    candidates = images,
                    now = addedAtMillis,
                )
            try {
                if (mutation.changed) {
                    persistAlbums(mutation.albums)
                }
            } catch (error: Throwable) {
                // On a failed write, new grants are released unless they were referenced before
                // the change. The original error is then rethrown.
                takenUris.filterNot { uri -> uri in referencedBeforeChange }.forEach { uri -> releaseReadPermission(uri) }
                throw error
            }
            mutation.albums.firstOrNull { candidate -> candidate.id == albumId }
        }

    fun removeImages(
        albumId: String,
        imageIds: Collection<String>,
    ): LocalAlbum? =
        synchronized(lock) {
            val current = readAlbums()
            val mutation =
                LocalAlbumLogic.removeImages(
                    albums = current,
                    albumId = albumId,
                    imageIds = imageIds.toSet(),
                    now = System.currentTimeMillis(),
                )
            if (mutation.changed) {
                persistAlbums(mutation.albums)
                // Orphaned grants are released only after the shrunken index is saved.
                mutation.orphanedUris.forEach(::releaseReadPermission)
            }
            mutation.albums.firstOrNull { album -> album.id == albumId }
        }

    private fun readAlbums(): List<LocalAlbum> {
        if (!indexFile.isFile) {
            return emptyList()
        }
        // Trimming keeps leading whitespace from sending an array-form index down the object
        // branch.
        val json = indexFile.readText(Charsets.UTF_8).trim()
        if (json.isEmpty()) {
            return emptyList()
        }
        // Both index layouts are accepted: text starting with '[' is decoded as an array, and
        // anything else as an object. Malformed JSON throws JSONException.
        return if (json.startsWith('[')) {
            LocalAlbumJsonCodec.decode(JSONArray(json))
        } else {
            LocalAlbumJsonCodec.decode(JSONObject(json))
        }
    }

    // Writes to a temporary file first, then moves it over the index.
    private fun persistAlbums(
        albums: List<LocalAlbum>,
    ) {
        if (!rootDirectory.isDirectory && !rootDirectory.mkdirs()) {
            // error() throws IllegalStateException, so no temporary file is created when the
            // directory is unavailable.
            error("Unable to create local album index directory: ${rootDirectory.absolutePath}")
        }
        // The JSON is written pretty-printed with an indent of two spaces.
        val encoded = LocalAlbumJsonCodec.encode(albums).toString(2).toByteArray(Charsets.UTF_8)
        // The random name in the same directory keeps concurrent temp files apart and keeps the
        // move within one filesystem.
        val tempFile = File(rootDirectory, ".$INDEX_FILE_NAME.${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(tempFile).use { output ->
                output.write(encoded)
                // Syncing before the move means the renamed index never refers to bytes that have
                // not yet reached storage.
                output.fd.sync()
            }
            try {
                Files.move(
                    tempFile.toPath(),
                    indexFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Fallback for filesystems without atomic rename: the index is still replaced, but
                // not atomically.
                Files.move(
                    tempFile.toPath(),
                    indexFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move the temp path no longer exists, so this delete only removes
            // leftovers from a failed write or move.
            tempFile.delete()
        }
    }

    private fun takeReadPermission(
        uri: Uri,
    ): Boolean {
        // Only content URIs can carry persistable grants, so any other scheme reports failure.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            return false
        }
        // takePersistableUriPermission throws SecurityException when no persistable grant was
        // offered with the URI. That case becomes false here.
        return runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            true
        }.getOrDefault(false)
    }

    private fun persistedReadPermissionUris(): Set<String> =
        runCatching {
            // Only read grants count. A failure to query them yields an empty set, which makes
            // addImages try to take each grant.
            contentResolver.persistedUriPermissions
                .filter { permission -> permission.isReadPermission }
                .mapTo(linkedSetOf()) { permission -> permission.uri.toString() }
        }.getOrDefault(emptySet())

    private fun hasBroadMediaReadAccess(
        uri: Uri,
    ): Boolean {
        // The fallback applies only to URIs served by the MediaStore authority.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority != MediaStore.AUTHORITY) {
            return false
        }
        val permission =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
        return appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun canRead(
        uri: Uri,
    ): Boolean =
        runCatching {
            // Opening and immediately closing a descriptor proves access. A null descriptor or any
            // exception counts as unreadable.
            contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } ?: false
        }.getOrDefault(false)

    private fun releaseReadPermission(
        uri: String,
    ) {
        val parsed = Uri.parse(uri)
        // Non-content URIs never hold a persistable grant. Release failures are ignored, so
        // cleanup never aborts the caller.
        if (parsed.scheme != ContentResolver.SCHEME_CONTENT) {
            return
        }
        runCatching {
            contentResolver.releasePersistableUriPermission(parsed, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun queryMetadata(
        uri: Uri,
    ): ImageMetadata {
        // The type from getType is kept as the MIME fallback when the query lacks or nulls that
        // column.
        val mimeType = runCatching { contentResolver.getType(uri) }.getOrNull()
        var metadata = ImageMetadata(mimeType = mimeType)
        metadata =
            runCatching {
                // Columns a provider does not return resolve to null through the Cursor helpers. A
                // provider that throws on this projection leaves only the getType result.
                contentResolver.query(uri, FULL_METADATA_PROJECTION, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        ImageMetadata(
                            displayName = cursor.stringOrNull(OpenableColumns.DISPLAY_NAME),
                            mimeType = cursor.stringOrNull(MediaStore.MediaColumns.MIME_TYPE) ?: metadata.mimeType,
                            sizeBytes = cursor.longOrNull(OpenableColumns.SIZE)?.takeIf { size -> size >= 0 },
                            width = cursor.intOrNull(MediaStore.MediaColumns.WIDTH)?.takeIf { width -> width > 0 },
                            height = cursor.intOrNull(MediaStore.MediaColumns.HEIGHT)?.takeIf { height -> height > 0 },
                        )
                    } else {
                        metadata
                    }
                } ?: metadata
            }.getOrDefault(metadata)
        // The second, smaller projection runs only when the name or size is still missing, and it
        // fills only those two fields.
        if (metadata.displayName != null && metadata.sizeBytes != null) {
            return metadata
        }
        return runCatching {
            contentResolver.query(uri, OPENABLE_PROJECTION, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    metadata.copy(
                        displayName = metadata.displayName ?: cursor.stringOrNull(OpenableColumns.DISPLAY_NAME),
                        sizeBytes = metadata.sizeBytes ?: cursor.longOrNull(OpenableColumns.SIZE)?.takeIf { size -> size >= 0 },
                    )
                } else {
                    metadata
                }
            } ?: metadata
        }.getOrDefault(metadata)
    }

    private fun Cursor.stringOrNull(columnName: String): String? {
        val index = getColumnIndex(columnName)
        if (index < 0 || isNull(index)) {
            return null
        }
        // A blank name such as "  " becomes null, just as a missing column does.
        return getString(index)?.trim()?.takeIf(String::isNotEmpty)
    }

    private fun Cursor.longOrNull(columnName: String): Long? {
        val index = getColumnIndex(columnName)
        return if (index < 0 || isNull(index)) null else getLong(index)
    }

    private fun Cursor.intOrNull(columnName: String): Int? {
        val index = getColumnIndex(columnName)
        return if (index < 0 || isNull(index)) null else getInt(index)
    }

    private data class ImageMetadata(
        val displayName: String? = null,
        val mimeType: String? = null,
        val sizeBytes: Long? = null,
        val width: Int? = null,
        val height: Int? = null,
    )

    private companion object {
        const val DIRECTORY_NAME = "local-albums"
        const val INDEX_FILE_NAME = "index.json"

        val FULL_METADATA_PROJECTION =
            arrayOf(
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
            )

        val OPENABLE_PROJECTION =
            arrayOf(
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
            )

        /**
         * This map lives in the companion object, so it is shared by all stores in the process,
         * with one entry per distinct index path.
         */
        val locksByPath = ConcurrentHashMap<String, Any>()
    }
}
