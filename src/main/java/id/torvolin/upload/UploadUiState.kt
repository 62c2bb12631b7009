package id.torvolin.upload

/** UI state for the upload queue. */
data class UploadUiState(
    val items: List<UploadItem> = emptyList(),
    val isUploading: Boolean = false,
)
