// Stand-in for a gallery app's image provider: serves files from the cache folder as content URIs, with name, size, type and pixel size.
package com.android.inkako.gallery

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

class StubImageProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = imageFile(context!!, uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(
                columns.map { column ->
                    when (column) {
                        OpenableColumns.DISPLAY_NAME -> file.name
                        OpenableColumns.SIZE -> file.length()
                        MediaStore.MediaColumns.MIME_TYPE -> MIME_TYPE
                        MediaStore.MediaColumns.WIDTH -> WIDTH
                        MediaStore.MediaColumns.HEIGHT -> HEIGHT
                        else -> null
                    }
                }
            )
        }
    }

    override fun getType(uri: Uri): String = MIME_TYPE

    // A file that was never added (or was deleted) throws FileNotFoundException, as a real provider does.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(imageFile(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = "com.android.inkako.stub.images"
        const val MIME_TYPE = "image/png"
        const val WIDTH = 4
        const val HEIGHT = 3

        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/images/$name")

        /** Writes a small file under [name] ([bytes], by default 16 that no decoder reads) and returns its content URI. */
        fun addImage(context: Context, name: String, bytes: ByteArray = ByteArray(16) { it.toByte() }): Uri {
            imageFile(context, uri(name)).apply { parentFile?.mkdirs() }.writeBytes(bytes)
            return uri(name)
        }

        private fun imageFile(context: Context, uri: Uri): File =
            File(File(context.cacheDir, "stub-images"), uri.lastPathSegment.orEmpty())
    }
}
