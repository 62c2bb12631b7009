/*
 * Holds the upload list as a StateFlow and drives uploads through UploadRepository. addUris
 * appends described, de-duplicated items; startUpload then uploads the Queued items one at a time
 * on the IO dispatcher. Every change goes through _state.update, which copies the item list, so
 * observers always get a fresh snapshot. While isUploading is set, startUpload, clear and
 * retryFailed return without acting. Items move from Queued to Uploading to Done or Failed, and
 * retryFailed sends Failed items back to Queued.
 */
package id.torvolin.upload

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UploadViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = UploadRepository()
    private val resolver = app.contentResolver

    private val _state = MutableStateFlow(UploadUiState())
    val state: StateFlow<UploadUiState> = _state.asStateFlow()

    private var job: Job? = null
    /**
     * Never reset, not even by clear(), so an id is not reused after the list is emptied.
     */
    private var nextId = 1L

    fun addUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // Uris that cannot be described are skipped
        val descs = uris.mapNotNull { uri ->
            runCatching { repo.describeFile(resolver, uri) }.getOrNull()
        }
        if (descs.isEmpty()) return
        _state.update { st ->
            val existing = st.items.map { it.file.uri.toString() }.toHashSet()
            val newItems = descs
                .filter { it.uri.toString() !in existing }
                .map { UploadItem(id = nextId++, file = it) }
            st.copy(items = st.items + newItems)
        }
    }

    fun clear() {
        if (_state.value.isUploading) return
        _state.update { UploadUiState() }
    }

    fun retryFailed() {
        if (_state.value.isUploading) return
        _state.update { st ->
            st.copy(items = st.items.map {
                if (it.status == ItemStatus.Failed)
                    it.copy(status = ItemStatus.Queued, bytesSent = 0L, error = null)
                else it
            })
        }
        // Called even if nothing was reset; startUpload itself returns when no item is Queued.
        startUpload()
    }

    fun startUpload() {
        if (_state.value.isUploading) return
        if (_state.value.items.none { it.status == ItemStatus.Queued }) return

        _state.update { it.copy(isUploading = true) }

        job = viewModelScope.launch(Dispatchers.IO) {
            try {
                // The ids are taken once, so items added while the loop runs wait for a later
                // startUpload.
                val ids = _state.value.items
                    .filter { it.status == ItemStatus.Queued }
                    .map { it.id }
                for (id in ids) {
                    // Re-read status from current state (could have changed)
                    val cur = _state.value.items.find { it.id == id }
                    // Skips an item that has disappeared or whose status has left Queued since the
                    // ids were taken.
                    if (cur == null || cur.status != ItemStatus.Queued) continue

                    setStatus(id, ItemStatus.Uploading)

                    val result = withContext(Dispatchers.IO) {
                        repo.uploadOne(resolver, cur.file) { sent ->
                            updateBytes(id, sent)
                        }
                    }

                    when (result) {
                        is UploadOutcome.Ok ->
                            setStatus(id, ItemStatus.Done, serverId = result.serverId)
                        is UploadOutcome.Error ->
                            setStatus(id, ItemStatus.Failed, error = result.message)
                    }
                }
            } finally {
                // Sits in finally so the flag clears even if an upload throws or the job is
                // cancelled; a stuck flag would block clear, retry and every new start.
                _state.update { it.copy(isUploading = false) }
            }
        }
    }

    private fun setStatus(
        id: Long, status: ItemStatus,
        error: String? = null, serverId: String? = null
    ) {
        _state.update { st ->
            st.copy(items = st.items.map {
                // error and serverId are always overwritten, so moving to Uploading wipes an
                // earlier error.
                if (it.id == id) it.copy(status = status, error = error, serverId = serverId)
                else it
            })
        }
    }

    private fun updateBytes(id: Long, sent: Long) {
        _state.update { st ->
            st.copy(items = st.items.map {
                // sent replaces the count rather than adding to it, so the callback reports a
                // running total.
                if (it.id == id) it.copy(bytesSent = sent) else it
            })
        }
    }
}
