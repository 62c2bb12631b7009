package id.torvolin.upload

import android.net.Uri

/** A file picked for upload. */
data class UploadFile(
    val uri: Uri,
    val displayName: String,
    val sizeBytes: Long,
    val mimeType: String,
)
