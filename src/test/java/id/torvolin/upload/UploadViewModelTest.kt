/*
 * Checks that adding a URI already in the queue is skipped, and that clear called during an upload
 * leaves the queue as it is.
 */
package id.torvolin.upload

import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploadViewModelTest {
    @Test fun addUrisSkipsQueuedUrisAndClearWaitsForTheUpload() {
        val server = MockWebServer()
        // The 500 ms header delay keeps the upload in progress when clear is called.
        server.enqueue(MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS))
        System.setProperty("upload.base", server.url("").toString().removeSuffix("/"))
        val vm = UploadViewModel(RuntimeEnvironment.getApplication())
        val q = TestFiles.uri("q.txt", "q")
        vm.addUris(listOf(q))
        vm.addUris(listOf(q, TestFiles.uri("r.txt", "r")))
        // q.txt appears once although it was added twice.
        assertEquals(listOf("q.txt", "r.txt"), vm.state.value.items.map { it.file.displayName })
        vm.startUpload()
        vm.clear()
        assertEquals(2, vm.state.value.items.size)
        server.shutdown()
    }
}
