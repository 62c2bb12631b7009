package id.torvolin.upload

/** A single entry in the upload queue. */
data class UploadItem(
    val id: Long,
    val file: UploadFile,
    val status: ItemStatus = ItemStatus.Queued,
    val bytesSent: Long = 0,
    val error: String? = null,
    val serverId: String? = null,
)
