/*
 * Loads sticker categories, sticker entries and sticker images from a JSON service reached by POST
 * requests, and caches each layer. Catalog calls go through cachedPost, which reuses a metadata
 * file younger than six hours and otherwise posts and rewrites it, falling back to the stale copy
 * when the request fails. Bitmap loads check an in-memory LRU cache, then take a per-URL stripe
 * lock and one of three shared work permits, then try the disk file, and finally download through
 * a temp file moved into place. The locks, the permits and the memory cache sit in the companion,
 * so every instance in the process shares them.
 */
package com.android.inkako.creation

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import com.android.inkako.localization.InkakoLanguageRuntime
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/**
 * The context is used only to locate the app cache directory, so every instance writes into the
 * same two directories whatever root URL it was given.
 */
class StickerApi(context: Context, rootUrl: String) {
    /**
     * Service root without a trailing slash.
     */
    private val rootUrl = rootUrl.trimEnd('/')
    /**
     * Cached JSON responses, kept separate from the image files so either
     * cache can be cleaned up without touching the other.
     */
    private val metadataCacheDirectory = File(context.applicationContext.cacheDir, "stickers-v1/metadata")
    /**
     * Downloaded sticker image files, named by a hash of their URL.
     */
    private val bitmapCacheDirectory = File(context.applicationContext.cacheDir, "stickers-v1/images")
    /**
     * The write paths call mkdirs on the parent again before creating temp files, so a directory
     * removed after construction is recreated before the next write.
     */
    init {
        metadataCacheDirectory.mkdirs()
        bitmapCacheDirectory.mkdirs()
    }

    suspend fun categories(page: Int = 1): List<StickerCategory> = withContext(Dispatchers.IO) {
        val payload = cachedPost(
            path = "/api/sticker-packs/list",
            body = JSONObject().put("page", page).put("per_page", 30),
            cacheIdentity = "categories:$page"
        )

        // A response without "data", or without a "list" array inside it, yields an empty list
        // rather than an error.
        val list = dataObject(payload).optJSONArray("list")
            ?: return@withContext emptyList()
        val output = ArrayList<StickerCategory>(list.length())

        for (i in 0 until list.length()) {
            // A non-object element becomes an empty object, which gets a blank id and is dropped
            // by the final filter.
            val item = list.optJSONObject(i) ?: JSONObject()
            val picture = item.optJSONObject("picture")
            // The cover prefers "cover_url" and falls back to "picture.url", and both pass through
            // normalizedAssetUrl so relative paths become absolute.
            output += StickerCategory(
                id = item.optString("id"),
                title = item.optString("title", "贴纸").ifBlank { "贴纸" },
                coverUrl = normalizedAssetUrl(
                    item.optString("cover_url").ifBlank {
                        picture?.optString("url") ?: ""
                    }
                )
            )
        }

        // Filtering happens after building, so a page can hold fewer than the 30 requested
        // entries.
        output.filter { it.id.isNotBlank() }
    }

    suspend fun items(categoryId: String, page: Int = 1): List<StickerItem> = withContext(Dispatchers.IO) {
        val payload = cachedPost(
            path = "/api/sticker-packs/detail",
            body = JSONObject()
                .put("category_id", categoryId)
                .put("page", page)
                .put("per_page", 30),
            cacheIdentity = "items:$categoryId:$page"
        )

        val list = dataObject(payload).optJSONArray("list")
            ?: return@withContext emptyList()
        val output = ArrayList<StickerItem>(list.length())

        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: JSONObject()
            val picture = item.optJSONObject("picture")
            val imageUrl = normalizedAssetUrl(
                item.optString("image_url").ifBlank {
                    picture?.optString("url") ?: ""
                }
            )

            // A missing id is derived from the image URL's hash, which keeps it stable across
            // reloads of the same URL.
            output += StickerItem(
                id = item.optString("id").ifBlank {
                    Math.abs(imageUrl.hashCode()).toString()
                },
                imageUrl = imageUrl,
                width = picture?.optDouble("width", 0.0) ?: 0.0,
                height = picture?.optDouble("height", 0.0) ?: 0.0
            )
        }

        // Entries with no usable image URL are dropped, including those whose fallback id came
        // from the blank URL.
        output.filter { it.imageUrl.isNotBlank() }
    }

    /**
     * Returns null for a blank URL, and also when both the disk decode and the download fail. The
     * memory key includes the decode edge, so one URL requested at two sizes takes two memory
     * entries.
     */
    suspend fun bitmap(rawUrl: String, maximumEdge: Int = CreativeCanvasImageLoader.MAX_CANVAS_DECODE_EDGE): Bitmap? = withContext(Dispatchers.IO) {
        val url = normalizedAssetUrl(rawUrl)
        if (url.isBlank()) return@withContext null

        val decodeEdge = StickerImageCachePolicy.normalizeMaximumEdge(maximumEdge)
        /**
         * The key is computed after normalization so relative URLs,
         * protocol-less CDN URLs, and absolute URLs share one memory
         * entry for the same final image.
         */
        val cacheKey = StickerImageCachePolicy.memoryKey(url, decodeEdge)
        memoryBitmap(cacheKey)?.let { return@withContext it }

        // Masking with Int.MAX_VALUE clears the sign bit before the modulo. For example, a hash of
        // -5 becomes 2147483643, and 2147483643 % 32 selects stripe 27. The stripe depends only on
        // the URL, so loads of one URL at different sizes also wait on each other.
        val bitmapLock = bitmapLoadLocks[(url.hashCode() and Int.MAX_VALUE) % bitmapLoadLocks.size]
        bitmapLock.withLock {
            // Re-checked after the wait, because a coroutine holding the same stripe may have just
            // stored this bitmap. The lock is always taken before the permit.
            memoryBitmap(cacheKey)?.let { return@withContext it }
            bitmapWorkSemaphore.withPermit {
                memoryBitmap(cacheKey)?.let { return@withContext it }

                /**
                 * A previous process may have left the image file on
                 * disk. Using it here avoids downloading the same sticker
                 * again.
                 */
                val cacheFile = bitmapCacheFile(url)
                // The disk file is keyed by URL only, so one downloaded file serves every decode
                // edge. A hit refreshes its timestamp, which the trimming step reads as recent
                // use.
                decodeCachedBitmap(cacheFile, decodeEdge)?.let { cached ->
                    putMemoryBitmap(cacheKey, cached)
                    return@withContext cached
                }

                // Trimming runs only after a successful download, since only a download adds bytes
                // to the directory.
                downloadBitmap(url, cacheFile, decodeEdge)?.also { downloaded ->
                    putMemoryBitmap(cacheKey, downloaded)
                    trimBitmapDiskCache()
                }
            }
        }
    }

    /**
     * The active app-language API tag is part of the cache identity so a cached
     * payload is not reused after an in-app language change. The hash keeps arbitrary catalog
     * ids safe as filenames and avoids path traversal through raw identifiers.
     */
    private fun cachedPost(path: String, body: JSONObject, cacheIdentity: String): JSONObject {
        val cacheFile = metadataCacheFile(
            InkakoLanguageRuntime.current.apiTag + "|" + cacheIdentity
        )
        val cached = readCachedJson(cacheFile)
        // The age is taken from the file's modification time and must fall in [0, 6h). For
        // example, a file written 2 hours ago (7,200,000 ms) is reused, a 7-hour-old file triggers
        // a request, and a timestamp in the future gives a negative age and counts as stale.
        val fresh = cached != null &&
            System.currentTimeMillis() - cacheFile.lastModified() in
            0L until METADATA_CACHE_MAX_AGE_MILLIS
        if (fresh) return cached

        return try {
            // writeTextAtomically swallows its own errors, so a failed cache write never fails a
            // successful request.
            post(path, body).also { writeTextAtomically(cacheFile, it.toString()) }
        } catch (cancellation: CancellationException) {
            /** Cancellation is propagated instead of falling back to the cache. */
            throw cancellation
        } catch (error: Exception) {
            /**
             * A failed request falls back to stale cached data. Without a
             * cached copy the request failure is reported to the caller.
             */
            cached ?: throw error
        }
    }

    /**
     * Success needs an HTTP 2xx status and, when the body has a "code" field, a 2xx code there
     * too. Without a "code" field the HTTP status is used. For example, HTTP 200 with a body code
     * of 401 throws using the body's "msg", and HTTP 500 with an empty body throws the default
     * message with "(500/500)". A 2xx empty body returns an empty object, and a non-JSON body
     * throws from the JSONObject constructor.
     */
    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(rootUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 12_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            // This is the same tag that cachedPost puts into the cache identity, so a stored
            // response always matches the language it was requested in.
            val apiTag = InkakoLanguageRuntime.current.apiTag
            connection.setRequestProperty("X-App-Language", apiTag)
            connection.setRequestProperty("X-Language", apiTag)
            connection.setRequestProperty("Accept-Language", apiTag)

            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            // errorStream can be null when there is no body, and that case is read as empty text.
            val stream = if (responseCode in 200 until 300) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            val text = stream?.use {
                String(it.readBytes(), Charsets.UTF_8)
            } ?: ""

            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            val code = json.optInt("code", if (responseCode in 200 until 300) 200 else responseCode)
            if (responseCode !in 200 until 300 || code !in 200 until 300) {
                throw IllegalStateException(json.optString("msg", "贴纸请求失败 ($responseCode/$code)"))
            }

            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns null for a non-2xx status, an undecodable body or any failure other than
     * cancellation. The bytes are written and synced to a temp file in the cache directory and
     * decoded from there before the move, so an image that cannot be decoded never reaches the
     * cache path. If the move fails, the bitmap is still returned but is not kept on disk.
     */
    private fun downloadBitmap(url: String, cacheFile: File, maximumEdge: Int): Bitmap? {
        var connection: HttpURLConnection? = null
        var tempFile: File? = null
        return try {
            cacheFile.parentFile?.mkdirs()
            val temp = File.createTempFile("${cacheFile.name}.", ".tmp", cacheFile.parentFile)
            tempFile = temp
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 12_000
            connection.readTimeout = 18_000
            connection.setRequestProperty("Accept", "image/*")

            if (connection.responseCode !in 200 until 300) return null
            connection.inputStream.use { input ->
                temp.outputStream().use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            val bitmap = CreativeCanvasImageLoader.decode(temp, maximumEdge) ?: return null
            runCatching { moveAtomically(temp, cacheFile) }.onSuccess {
                // Stamps the time of the move so trimming orders this file as the newest.
                cacheFile.setLastModified(System.currentTimeMillis())
            }
            bitmap
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (ignored: Exception) {
            null
        } finally {
            connection?.disconnect()
            // After a successful move the temp path no longer exists, so this delete only removes
            // leftovers from a failed attempt.
            tempFile?.delete()
        }
    }

    private fun decodeCachedBitmap(cacheFile: File, maximumEdge: Int): Bitmap? {
        // A missing or zero-length file is a miss, while a file that fails to decode is deleted so
        // the next call downloads it again.
        if (!cacheFile.isFile || cacheFile.length() <= 0L) return null
        val bitmap = CreativeCanvasImageLoader.decode(cacheFile, maximumEdge)
        if (bitmap == null) {
            cacheFile.delete()
            return null
        }
        cacheFile.setLastModified(System.currentTimeMillis())
        return bitmap
    }

    /**
     * Returns a cached bitmap only while it is not recycled; a recycled
     * entry is removed and reported as a miss.
     */
    private fun memoryBitmap(cacheKey: String): Bitmap? {
        val bitmap = bitmapMemoryCache.get(cacheKey) ?: return null
        if (bitmap.isRecycled) {
            bitmapMemoryCache.remove(cacheKey)
            return null
        }
        return bitmap
    }

    private fun putMemoryBitmap(cacheKey: String, bitmap: Bitmap) {
        // Recycled bitmaps are not stored, which keeps memoryBitmap's removal path for bitmaps
        // recycled after they were stored.
        if (!bitmap.isRecycled) bitmapMemoryCache.put(cacheKey, bitmap)
    }

    private fun metadataCacheFile(cacheIdentity: String): File {
        // Including the root URL keeps instances aimed at different services from sharing metadata
        // files, and cachedPost has already prefixed the language tag.
        return File(metadataCacheDirectory, sha256("${rootUrl}|${cacheIdentity}") + ".json")
    }

    private fun bitmapCacheFile(url: String): File {
        return File(bitmapCacheDirectory, sha256(url) + ".image")
    }

    private fun readCachedJson(file: File): JSONObject? {
        if (!file.isFile || file.length() <= 0L) return null
        // Unreadable or truncated JSON counts as no cache, so the request goes ahead.
        return runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull()
    }

    private fun writeTextAtomically(file: File, text: String) {
        // Every failure here is swallowed, because the metadata cache is written only on a
        // best-effort basis.
        runCatching {
            file.parentFile?.mkdirs()
            val temp = File.createTempFile("${file.name}.", ".tmp", file.parentFile)
            try {
                temp.outputStream().use { output ->
                    output.write(text.toByteArray(Charsets.UTF_8))
                    output.fd.sync()
                }
                moveAtomically(temp, file)
            } finally {
                temp.delete()
            }
        }
    }

    private fun moveAtomically(source: File, destination: File) {
        try {
            // REPLACE_EXISTING lets a later writer overwrite a file that another loader just
            // finished, so the last complete write wins.
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (notSupported: AtomicMoveNotSupportedException) {
            /** The cache still replaces the final path as a complete file. */
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
    }

    /**
     * Only ".image" files are counted, so in-progress ".tmp" files neither add to the total nor
     * get deleted. Once the total exceeds 80 MiB, files are removed oldest-modified first until it
     * drops to 64 MiB. For example, 85 MiB with a 10 MiB oldest file stops after that single
     * deletion at 75 MiB. A failed delete leaves the total unchanged, so the loop moves on to
     * newer files.
     */
    private fun trimBitmapDiskCache() {
        val files = bitmapCacheDirectory.listFiles()
            ?.filter { it.isFile && it.extension == "image" }
            ?: return
        var totalBytes = files.sumOf { it.length() }
        if (totalBytes <= BITMAP_DISK_CACHE_MAX_BYTES) return
        for (file in files.sortedBy { it.lastModified() }) {
            if (totalBytes <= BITMAP_DISK_CACHE_TARGET_BYTES) break
            val fileSize = file.length()
            if (file.delete()) totalBytes -= fileSize
        }
    }

    private fun dataObject(source: JSONObject): JSONObject {
        return source.opt("data") as? JSONObject ?: JSONObject()
    }

    private fun normalizedAssetUrl(value: String): String {
        val raw = value.trim()
        if (raw.isBlank()) return ""
        if (raw.startsWith("//")) return "https:$raw"
        if (raw.startsWith("/")) return "$rootUrl$raw"
        return raw
    }

    /**
     * Produces 64 lowercase hex characters, giving a fixed-length filename whatever the input.
     */
    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private companion object {
        /** Cached metadata is reused for six hours. */
        const val METADATA_CACHE_MAX_AGE_MILLIS = 6L * 60L * 60L * 1_000L
        /** Memory cache capacity in kilobytes. */
        const val BITMAP_MEMORY_CACHE_KILOBYTES = 24 * 1_024
        /**
         * Once the image files on disk exceed this size, the oldest ones
         * are evicted.
         */
        const val BITMAP_DISK_CACHE_MAX_BYTES = 80L * 1_024L * 1_024L

        /**
         * Eviction stops at this lower size, so it does not run again after
         * every newly saved file once the cache is at its limit.
         */
        const val BITMAP_DISK_CACHE_TARGET_BYTES = 64L * 1_024L * 1_024L

        /**
         * Fixed striped locks are bounded while still serializing duplicate
         * loads of the same URL. A collision only adds a wait.
         */
        val bitmapLoadLocks = Array(32) { Mutex() }

        /**
         * Limits concurrent disk decodes and downloads to three permits.
         * Memory hits acquire no permit.
         */
        val bitmapWorkSemaphore = Semaphore(3)
        /**
         * sizeOf reports kilobytes with a minimum of 1, which matches the 24,576-unit capacity.
         * For example, a 512×512 ARGB_8888 bitmap (1,048,576 bytes) counts as 1,024 units. Evicted
         * bitmaps are not recycled here.
         */
        val bitmapMemoryCache = object : LruCache<String, Bitmap>(BITMAP_MEMORY_CACHE_KILOBYTES) {
            override fun sizeOf(key: String, value: Bitmap): Int {
                return (value.allocationByteCount / 1_024).coerceAtLeast(1)
            }
        }
    }
}
