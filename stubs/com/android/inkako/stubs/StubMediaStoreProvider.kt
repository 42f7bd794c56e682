// Stand-in for Android's MediaStore provider (authority "media"): rows kept in memory, each row's file in the cache folder.
package com.android.inkako.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Shadows.shadowOf

/**
 * Keeps inserted rows in memory, each with a cache file for writes; update and delete match only
 * exact row URIs and ignore selections, unlike MediaStore.
 */
class StubMediaStoreProvider : ContentProvider() {
    val rows = linkedMapOf<Uri, ContentValues>()

    fun file(uri: Uri): File = File(context!!.cacheDir, "media-${uri.lastPathSegment}")

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentUris.withAppendedId(uri, rows.size + 1L)
        rows[row] = ContentValues(values ?: ContentValues())
        // Robolectric's content resolver hands out this stream for the row's file.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(row) { FileOutputStream(file(row)) }
        return row
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[uri] ?: return 0
        values?.let(row::putAll)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        file(uri).delete()
        return if (rows.remove(uri) != null) 1 else 0
    }

    /**
     * Every query gives null here, whereas MediaStore returns a cursor.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String = "image/png"
}
