/*
 * Tests UploadRepository against a MockWebServer, with files served by TestFiles: describeFile's
 * metadata and fallbacks, the multipart POST it sends, and how each response maps to an
 * UploadOutcome. Each uploadOne call consumes the next enqueued response.
 */
package id.torvolin.upload

import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploadRepositoryTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    private val server = MockWebServer()
    private val repo = UploadRepository(server.url("/api/uploads").toString())

    @After fun stop() = server.shutdown()

    @Test fun describeFileReadsResolverThenFallsBack() {
        val txt = TestFiles.uri("notes.txt", "hello")
        // Name and size 5 come from TestFiles' cursor, and text/plain comes from its getType.
        assertEquals(UploadFile(txt, "notes.txt", 5, "text/plain"), repo.describeFile(resolver, txt))
        val pdf = TestFiles.uri("scan.pdf", "%PDF")
        // TestFiles gives no type for .pdf, so application/pdf is expected from the repository
        // itself.
        assertEquals("application/pdf", repo.describeFile(resolver, pdf).mimeType)
        val bare = TestFiles.uri("unknown")
        // With no name or size columns and no type, the expected fallbacks are file, -1 and
        // application/octet-stream.
        assertEquals(UploadFile(bare, "file", -1, "application/octet-stream"), repo.describeFile(resolver, bare))
    }

    @Test fun uploadOneSendsOneFilesPartAndReadsTheId() {
        server.enqueue(MockResponse().setBody("""{"results":[{"status":"ok","id":"42"}]}"""))
        val file = repo.describeFile(resolver, TestFiles.uri("a.txt", "abc"))
        val sent = mutableListOf<Long>()
        assertEquals(UploadOutcome.Ok("42"), repo.uploadOne(resolver, file) { sent += it })
        // The progress callback is expected to report once, with 3 for the three bytes of abc.
        assertEquals(listOf(3L), sent)
        val req = server.takeRequest()
        assertEquals("POST", req.method)
        assertEquals("uploader-android/1.0 (Android)", req.getHeader("User-Agent"))
        // MultipartReader needs the boundary, taken from the request's Content-Type.
        val boundary = req.getHeader("Content-Type")!!.substringAfter("boundary=")
        MultipartReader(req.body, boundary).use { parts ->
            val part = parts.nextPart()!!
            assertEquals("form-data; name=\"files[]\"; filename=\"a.txt\"", part.headers["Content-Disposition"])
            assertEquals("text/plain", part.headers["Content-Type"])
            assertEquals("abc", part.body.readUtf8())
            // Exactly one part is sent.
            assertEquals(null, parts.nextPart())
        }
    }

    @Test fun uploadOneOutcomes() {
        val file = repo.describeFile(resolver, TestFiles.uri("b.txt", "b"))
        fun outcome(response: MockResponse): UploadOutcome {
            server.enqueue(response)
            return repo.uploadOne(resolver, file) {}
        }
        fun body(json: String) = MockResponse().setBody(json)
        // A result without an id is still Ok, with a null id.
        assertEquals(UploadOutcome.Ok(null), outcome(body("""{"results":[{"status":"ok"}]}""")))
        assertEquals(UploadOutcome.Error("too big"),
            outcome(body("""{"results":[{"status":"error","error":"too big"}]}""")))
        // A non-2xx reply becomes HTTP, the code and the body text.
        assertEquals(UploadOutcome.Error("HTTP 503: busy"), outcome(body("busy").setResponseCode(503)))
        assertEquals(UploadOutcome.Error("Empty response"), outcome(body("""{"results":[]}""")))
        // For a body that is not JSON, only the prefix is checked.
        assertTrue(outcome(body("<html>")).toString().contains("Bad response: "))
        server.shutdown()
        // With the server shut down the request fails, and an Error is expected rather than a
        // thrown exception.
        assertTrue(repo.uploadOne(resolver, file) {} is UploadOutcome.Error)
    }
}
