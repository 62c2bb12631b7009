/*
 * Turns a picked content Uri into an UploadFile, posts it as a multipart form to one endpoint and
 * maps the reply to an UploadOutcome. uploadOne takes an UploadFile such as describeFile builds,
 * and uses its size and mime type as the body's length and content type. The call runs
 * synchronously on the caller's thread, and successful replies go to parseFirstResult. Connection
 * failures, non-2xx codes and unreadable JSON all come back as UploadOutcome.Error.
 */
package id.torvolin.upload

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject

/**
 * One upload = one HTTP POST with a single `files[]` part, streamed straight
 * from the picked Uri (never buffered whole in memory). The response holds a
 * `results` array — we surface the status of its first entry.
 *
 * The default client uses 180 s read/write and 300 s call timeouts and
 * retries on connection failure.
 */
class UploadRepository(
    private val endpoint: String =
        System.getProperty("upload.base", "https://upload.example") + "/api/uploads",
    private val client: OkHttpClient = defaultClient(),
) {
    companion object {
        fun defaultClient() = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .callTimeout(300, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /** Resolve display name + size + mime from the content resolver. */
    fun describeFile(resolver: ContentResolver, uri: Uri): UploadFile {
        // These defaults stay if the query returns null, the cursor is empty, or a column is
        // absent or null; a size of -1 later reaches contentLength, where OkHttp reads it as
        // unknown length.
        var name = "file"
        var size = -1L
        resolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni)
                val si = c.getColumnIndex(OpenableColumns.SIZE)
                if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
            }
        }
        // The resolver's type wins; otherwise the extension after the last dot is used, e.g.
        // "report.pdf" gives "pdf", and a name with no dot gives an empty extension.
        val mime = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', ""))
            ?: "application/octet-stream"
        return UploadFile(uri, name, size, mime)
    }

    /**
     * Upload a single file, streaming it from the content Uri.
     * [onBytes] is invoked with the running byte count as the body is written.
     */
    fun uploadOne(
        resolver: ContentResolver,
        file: UploadFile,
        onBytes: (Long) -> Unit,
    ): UploadOutcome {
        val body = object : RequestBody() {
            // An unparseable mime string yields null here, so the part is sent without a content
            // type.
            override fun contentType(): MediaType? = file.mimeType.toMediaTypeOrNull()
            override fun contentLength(): Long = file.sizeBytes
            override fun writeTo(sink: BufferedSink) {
                // The stream is opened inside writeTo, so it is opened anew each time OkHttp
                // writes the body and is closed by use afterwards.
                val input = resolver.openInputStream(file.uri)
                    ?: throw IOException("Cannot open ${file.displayName}")
                input.use { src ->
                    val buf = ByteArray(64 * 1024)
                    var sent = 0L
                    // onBytes receives the cumulative total after each chunk, on the thread
                    // writing the body; a 150 KiB file reports 65536, 131072, then 153600.
                    while (true) {
                        val n = src.read(buf)
                        if (n <= 0) break
                        sink.write(buf, 0, n)
                        sent += n
                        onBytes(sent)
                    }
                }
            }
        }

        // One form part named files[] carries the display name as its filename.
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("files[]", file.displayName, body)
            .build()

        val request = Request.Builder()
            .url(endpoint)
            .post(multipart)
            .header("User-Agent", "uploader-android/1.0 (Android)")
            .build()

        return try {
            // use closes the response; the whole reply body is read into a string, or "" if
            // absent.
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Only the first 160 characters of the error body are kept.
                    UploadOutcome.Error("HTTP ${resp.code}: ${text.take(160)}")
                } else {
                    parseFirstResult(text)
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught here, including the one thrown from writeTo when the Uri
            // cannot be opened.
            UploadOutcome.Error(e.message ?: "Network error")
        }
    }

    private fun parseFirstResult(body: String): UploadOutcome {
        return try {
            // A reply without a results array is reported as a bad response.
            val results = JSONObject(body).optJSONArray("results")
                ?: return UploadOutcome.Error("Bad response")
            if (results.length() == 0) return UploadOutcome.Error("Empty response")
            val r = results.getJSONObject(0)
            // Only the first entry counts; any status other than "ok", missing included, becomes
            // an Error with the server's error text or a default.
            when (r.optString("status")) {
                "ok" -> UploadOutcome.Ok(r.optString("id", null))
                else -> UploadOutcome.Error(r.optString("error", "Server rejected file"))
            }
        } catch (e: Throwable) {
            // Catching Throwable turns non-JSON bodies or a non-object first entry into an Error
            // instead of an exception.
            UploadOutcome.Error("Bad response: ${e.message}")
        }
    }
}
