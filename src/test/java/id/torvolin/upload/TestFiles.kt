/*
 * uri registers this provider for the files authority, stores the content by name and makes
 * Robolectric's resolver open the URI as those bytes, so query and the stream agree on size.
 */
package id.torvolin.upload

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Serves content://files/NAME: name, size and bytes; a type for .txt only; no columns for an unknown NAME. */
class TestFiles : ContentProvider() {
    companion object {
        /**
         * Companion state, so it lasts across tests in one JVM and a name keeps its bytes once
         * set.
         */
        val bytes = mutableMapOf<String, ByteArray>()
        fun uri(name: String, content: String? = null): Uri {
            Robolectric.setupContentProvider(TestFiles::class.java, "files")
            content?.let { bytes[name] = it.toByteArray() }
            return Uri.parse("content://files/$name").also { uri ->
                shadowOf(RuntimeEnvironment.getApplication().contentResolver)
                    .registerInputStreamSupplier(uri) { bytes.getValue(name).inputStream() }
            }
        }
    }

    /**
     * An unknown name still gets one row, with only an _id column, so readers must cope with
     * missing columns rather than a missing row.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        bytes[uri.lastPathSegment]?.let {
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf<Any?>(uri.lastPathSegment, it.size)) }
        } ?: MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(1)) }

    /**
     * Null for .pdf, so a type such as application/pdf must come from the caller.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".txt")) "text/plain" else null

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
