package com.android.inkako.creation

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Folder under Pictures that exported canvases go to. */
private const val CREATIVE_GALLERY_FOLDER = "Inkako"

/**
 * Writes the rendered canvas as a PNG into the shared Pictures/Inkako folder and returns its
 * MediaStore content URI. From API 29 the row is inserted pending under RELATIVE_PATH, filled, then
 * published; below that the file is written to the public Pictures folder and registered by path.
 * Failures throw, and a half-written row is removed.
 */
internal suspend fun saveCreativeCanvasToGallery(
    context: Context,
    bitmap: Bitmap,
    projectTitle: String,
): Uri = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val fileName = creativeGalleryFileName(projectTitle)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$CREATIVE_GALLERY_FOLDER")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("无法创建相册图片")
        try {
            val written = resolver.openOutputStream(uri)?.use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            } ?: false
            if (!written) throw IllegalStateException("图片写入失败")
            // Only a published row is visible to the gallery.
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null
            )
            uri
        } catch (error: Throwable) {
            resolver.delete(uri, null, null)
            throw error
        }
    } else {
        @Suppress("DEPRECATION")
        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            CREATIVE_GALLERY_FOLDER
        )
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("无法创建相册目录")
        }
        val file = File(directory, fileName)
        try {
            val written = file.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
            if (!written) throw IllegalStateException("图片写入失败")
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                @Suppress("DEPRECATION")
                put(MediaStore.MediaColumns.DATA, file.absolutePath)
            }
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("无法创建相册图片")
        } catch (error: Throwable) {
            file.delete()
            throw error
        }
    }
}

/**
 * The project title made safe for a file name, with the export time so repeated exports do not
 * collide: "海报 1" exported at 2026-01-02 03:04:05 becomes "海报 1_20260102_030405.png".
 */
private fun creativeGalleryFileName(projectTitle: String): String {
    val base = projectTitle
        .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
        .trim()
        .take(48)
        .ifBlank { CREATIVE_GALLERY_FOLDER }
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    return "${base}_$stamp.png"
}
