/*
 * Loads bitmaps from URL strings at a bounded edge size and caches them in memory under the URL
 * plus that edge. For other URLs it also keeps a copy on disk under the app cache. load first
 * checks memory, then decodes content and file URIs directly. Otherwise it tries the hashed disk
 * file and downloads only when that file is missing, empty or undecodable. A download is written
 * to a temporary file and then moved over the cache file, so a half-written download is never read
 * as a cached image. prefetch calls load one URL after another, blocking until all are done.
 */
package com.android.inkako

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache
import com.android.inkako.creation.CreativeCanvasImageLoader
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

internal object RemoteImageCache {
    const val THUMBNAIL_EDGE = 768
    const val DEFAULT_DECODE_EDGE = 1024

    private const val MAX_MEMORY_KIB = 32 * 1024
    /**
     * Sizes are counted in KiB: sizeOf returns allocationByteCount / 1024, clamped to at least 1,
     * so the limit is about 32 MiB. For example, a 768x768 ARGB_8888 bitmap (2,359,296 bytes)
     * counts as 2304.
     */
    private val bitmaps = object : LruCache<String, Bitmap>(MAX_MEMORY_KIB) {
        override fun sizeOf(key: String, value: Bitmap): Int =
            (value.allocationByteCount / 1024L).coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
    }

    fun getMemory(
        url: String,
        maximumEdge: Int = THUMBNAIL_EDGE,
    ): Bitmap? {
        val key = url.trim()
        if (key.isBlank()) return null
        // The same URL decoded at different edges is stored under separate keys, so a 1024 request
        // does not reuse a cached 768 bitmap.
        return bitmaps[memoryKey(key, safeMaximumEdge(maximumEdge))]
    }

    fun load(
        context: Context,
        url: String,
        maximumEdge: Int = THUMBNAIL_EDGE,
    ): Bitmap? {
        val key = url.trim()
        if (key.isBlank()) return null
        val safeMaximumEdge = safeMaximumEdge(maximumEdge)
        getMemory(key, safeMaximumEdge)?.let { return it }

        val uri = Uri.parse(key)
        // Only content and file URIs skip the disk cache; any other scheme, or none at all, falls
        // through to the download path.
        when (uri.scheme) {
            "content", "file" -> {
                val bitmap = CreativeCanvasImageLoader.decode(
                    context = context,
                    uri = uri,
                    maximumEdge = safeMaximumEdge,
                ) ?: return null
                putMemory(key, safeMaximumEdge, bitmap)
                return bitmap
            }
        }

        // The disk file is named from the URL alone, so one download serves every decode edge.
        val cacheFile = cacheFile(context, key)
        if (cacheFile.exists() && cacheFile.length() > 0L) {
            CreativeCanvasImageLoader.decode(cacheFile, safeMaximumEdge)?.let { cached ->
                putMemory(key, safeMaximumEdge, cached)
                return cached
            }
        }
        // Missing or undecodable cache file: fetch it again.
        if (!downloadToCacheFile(key, cacheFile)) return null
        val bitmap = CreativeCanvasImageLoader.decode(cacheFile, safeMaximumEdge) ?: return null
        putMemory(key, safeMaximumEdge, bitmap)
        return bitmap
    }

    fun prefetch(
        context: Context,
        urls: List<String>,
        maximumEdge: Int = THUMBNAIL_EDGE,
    ) {
        urls.distinct().filter { it.isNotBlank() }.forEach { url ->
            load(
                context = context,
                url = url,
                maximumEdge = maximumEdge,
            )
        }
    }

    private fun putMemory(url: String, maximumEdge: Int, bitmap: Bitmap) {
        bitmaps.put(memoryKey(url, maximumEdge), bitmap)
    }

    private fun downloadToCacheFile(url: String, destination: File): Boolean {
        val parent = destination.parentFile ?: return false
        // Another load may create the directory between the check and mkdirs, so it is checked again.
        if (!parent.exists() && !parent.mkdirs() && !parent.isDirectory) return false
        // The temporary file sits in the same directory as the destination, so the later move
        // stays within one file system.
        val temporary = runCatching {
            File.createTempFile("remote-image-", ".download", parent)
        }.getOrNull() ?: return false
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept", "image/*")
            }
            val statusCode = connection.responseCode
            // A non-2xx status is thrown so that the shared catch below returns false.
            if (statusCode !in 200..299) {
                throw IOException("图片下载失败：HTTP $statusCode")
            }
            connection.inputStream.buffered().use { input ->
                temporary.outputStream().buffered().use { output -> input.copyTo(output) }
            }
            if (temporary.length() <= 0L) throw IOException("图片下载内容为空")
            try {
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (ignored: AtomicMoveNotSupportedException) {
                // If the file system cannot move atomically, a plain replacing move is used
                // instead.
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            true
        } catch (ignored: Exception) {
            false
        } finally {
            connection?.disconnect()
            // After a successful move the temporary file no longer exists, so this delete only
            // removes leftovers from failed attempts.
            temporary.delete()
        }
    }

    /**
     * Values of zero or below become 1, and values above the loader's canvas limit are lowered to
     * that limit.
     */
    private fun safeMaximumEdge(maximumEdge: Int): Int =
        maximumEdge.coerceIn(1, CreativeCanvasImageLoader.MAX_CANVAS_DECODE_EDGE)

    private fun memoryKey(url: String, maximumEdge: Int): String =
        "$url@$maximumEdge"

    private fun cacheFile(context: Context, url: String): File =
        File(
            File(context.cacheDir, "remote-images"),
            sha256(url),
        )

    /**
     * Returns 64 lowercase hex characters, which gives a file name free of the slashes and query
     * characters a URL may contain.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") {
            "%02x".format(it)
        }
    }
}
