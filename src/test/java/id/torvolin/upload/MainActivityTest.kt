/*
 * Runs MainActivity end to end under Robolectric with a MockWebServer: two picked files, one
 * server success and one server error, a retry of the failure, then clear. The activity is built
 * lazily so the upload.base property is set before it is created.
 */
package id.torvolin.upload

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    private val activity by lazy {
        // server.url("") ends in a slash, which is dropped so the property holds only scheme, host
        // and port.
        System.setProperty("upload.base", server.url("").toString().removeSuffix("/"))
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After fun stop() = server.shutdown()

    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()

    private fun click(text: Int) =
        views().filterIsInstance<Button>().first { it.text == activity.getString(text) }.performClick()

    private fun waitFor(text: String) {
        // Idles the main looper so posted work runs, then checks; 500 tries 10 ms apart give about
        // five seconds before failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (views().any { it is TextView && it.text.startsWith(text) }) return
            Thread.sleep(10)
        }
        fail("not shown: $text")
    }

    private fun served(result: String) = server.enqueue(MockResponse().setBody("""{"results":[$result]}"""))

    private fun sent(content: String) = server.takeRequest().body.readUtf8().let { assertTrue("files[]" in it && content in it) }

    @Test fun picksUploadsRetriesAndClears() {
        waitFor(activity.getString(R.string.no_files))
        click(R.string.pick_from_gallery)
        // Robolectric records the picker intent instead of starting it; receiveResult hands the
        // result back to onActivityResult.
        val pick = shadowOf(activity).nextStartedActivityForResult
        val picked = ClipData.newRawUri("", TestFiles.uri("a.txt", "alpha"))
        picked.addItem(ClipData.Item(TestFiles.uri("b.txt", "beta")))
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        // 5 and 4 are the byte lengths of alpha and beta.
        waitFor("a.txt  Queued  0 / 5 B")
        waitFor("b.txt  Queued  0 / 4 B")

        // The test expects a.txt to take the first response and b.txt the second.
        served("""{"status":"ok","id":"1"}""")
        served("""{"status":"error","error":"too big"}""")
        click(R.string.upload)
        waitFor("a.txt  Done  5 / 5 B")
        waitFor("b.txt  Failed  4 / 4 B\ntoo big")
        sent("alpha")
        sent("beta")

        served("""{"status":"ok","id":"2"}""")
        // Only one response is queued and one request is checked, so retry is expected to resend
        // only b.txt.
        click(R.string.retry)
        waitFor("b.txt  Done  4 / 4 B")
        sent("beta")

        click(R.string.clear)
        waitFor(activity.getString(R.string.no_files))
    }
}
