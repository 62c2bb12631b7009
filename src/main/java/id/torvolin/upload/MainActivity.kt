/*
 * Builds its views in code and passes every button and the picker's result to UploadViewModel,
 * which owns the queue. Once the views exist, onCreate collects vm.state on a main-thread scope,
 * and each new state clears and redraws the list through render. The ViewModelStore goes out
 * through onRetainNonConfigurationInstance and comes back as lastNonConfigurationInstance, so a
 * rotated activity gets the same view model and queue.
 */
package id.torvolin.upload

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The app's start: the upload queue with buttons to pick, upload, retry and clear. */
class MainActivity : Activity(), ViewModelStoreOwner {

    // Kept across configuration changes; cleared when the activity finishes.
    override val viewModelStore by lazy {
        // On a first start lastNonConfigurationInstance is null, the as? cast gives null and a
        // fresh store is made.
        lastNonConfigurationInstance as? ViewModelStore ?: ViewModelStore()
    }
    /**
     * MainScope dispatches on the main thread, so render can touch views; onDestroy cancels it so
     * a destroyed activity stops collecting.
     */
    private val scope = MainScope()
    private lateinit var vm: UploadViewModel
    private lateinit var list: LinearLayout
    private lateinit var upload: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AndroidViewModelFactory can pass the Application to the view model's constructor; get
        // reuses the instance already held in viewModelStore.
        vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(UploadViewModel::class.java)
        val buttons = LinearLayout(this)
        fun button(text: Int, onClick: () -> Unit) = Button(this).also {
            it.setText(text)
            it.setOnClickListener { onClick() }
            buttons.addView(it)
        }
        button(R.string.pick_from_gallery) {
            // Any openable file type; with EXTRA_ALLOW_MULTIPLE, several picks arrive in clipData
            // rather than data.
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(pick, PICK_FILES)
        }
        upload = button(R.string.upload) { vm.startUpload() }
        button(R.string.retry) { vm.retryFailed() }
        button(R.string.clear) { vm.clear() }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(buttons)
            addView(ScrollView(this@MainActivity).apply { addView(list) })
        })
        scope.launch { vm.state.collect { render(it) } }
    }

    private fun render(state: UploadUiState) {
        upload.setText(if (state.isUploading) R.string.uploading else R.string.upload)
        upload.isEnabled = !state.isUploading
        // The list is rebuilt from scratch on each state, so no row is left over from a removed
        // item.
        list.removeAllViews()
        if (state.items.isEmpty()) list.addView(TextView(this).apply { setText(R.string.no_files) })
        for (item in state.items) {
            val status = when (item.status) {
                ItemStatus.Queued -> R.string.status_queued
                ItemStatus.Uploading -> R.string.status_uploading
                ItemStatus.Done -> R.string.status_done
                ItemStatus.Failed -> R.string.status_failed
            }
            // For a.txt, Queued, 0 bytes sent of 5, this reads a.txt  Queued  0 / 5 B; a non-null
            // error goes on a second line.
            val row = "${item.file.displayName}  ${getString(status)}  " +
                "${item.bytesSent} / ${item.file.sizeBytes} B" + (item.error?.let { "\n$it" } ?: "")
            list.addView(TextView(this).apply { text = row })
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PICK_FILES || resultCode != RESULT_OK || data == null) return
        val clip = data.clipData
        // A multiple pick fills clipData, so it is read first; a single pick may set only data,
        // and listOfNotNull turns a missing one into an empty list.
        vm.addUris(if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data))
    }

    override fun onRetainNonConfigurationInstance(): Any = viewModelStore

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        // isFinishing is false during a rotation, so the store, and the queue in it, survives for
        // the next instance.
        if (isFinishing) viewModelStore.clear()
    }

    private companion object {
        const val PICK_FILES = 1
    }
}
