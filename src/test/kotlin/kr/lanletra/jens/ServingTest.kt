/*
 * Drives the WebViewClient of App's WebView through its intercept and navigation hooks. Covers app
 * assets and their MIME types, the pdf.js viewer's injected tags, and data files served only from
 * under the data root. Also covers the intents that open or reveal a file through FileProvider,
 * editing gated by the smallest screen width, the article panel over the page, and PNG renders of
 * PDF pages. Each test starts from started(), which asks host.hello and takes the data root from
 * its answer.
 */
package kr.lanletra.jens

import android.content.Intent
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.host.TextPdf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServingTest {
    /** The app with the data roots known, as after the page's hello. */
    private fun started(): Pair<App, File> = App().let { a ->
        it@ Pair(a, File(a.ask("""{"id":"h","op":"host.hello"}""").getString("data")))
    }

    @Test fun appFilesGoOutWithTheirTypesAndDataFilesOnlyFromTheRoots() {
        val (a, data) = started()
        // The type is chosen by extension; pdf.js locale .ftl files go out as text/plain, and font
        // files as octet-stream.
        for ((path, type) in listOf("shell/android.js" to "text/javascript", "today.html" to "text/html",
                "pdfjs/build/pdf.mjs" to "text/javascript", "pdfjs/web/viewer.css" to "text/css",
                "pdfjs/web/locale/ko/viewer.ftl" to "text/plain", "pdfjs/web/standard_fonts/FoxitFixed.pfb" to "application/octet-stream"))
            assertEquals(path, type, a.get("https://app.jens.example/$path")!!.mimeType)
        val viewer = a.get("https://app.jens.example/pdfjs/web/viewer.html")!!.data.readBytes().decodeToString()
        // The viewer is served with its own stylesheet and options script placed right before
        // viewer.mjs.
        assertTrue(viewer.contains("""<link rel="stylesheet" href="/shell/pdfjs-hide.css"><script src="/shell/pdfjs-options.js"></script><script src="viewer.mjs""""))
        assertEquals(404, a.get("https://app.jens.example/none.html")!!.statusCode)
        File(data, "d/a.json").apply { parentFile!!.mkdirs() }.writeText("{}")
        // A file beside the data root, not inside it, is used to check that ".." cannot reach it.
        File(data.parentFile, "secret.txt").writeText("s")
        // On the app host, a data file is named by one URL-encoded path segment after /files/; the
        // files host takes the plain path.
        assertEquals("{}", a.get("https://app.jens.example/files/d%2Fa.json")!!.data.readBytes().decodeToString())
        assertEquals("application/json", a.get("https://files.jens.example/d/a.json")!!.mimeType)
        // The encoded ".." would leave the root, so it is answered with 404 even though the file
        // exists.
        assertEquals(404, a.get("https://files.jens.example/..%2Fsecret.txt")!!.statusCode)
        // A null answer leaves the request to the WebView; only the app's own hosts are
        // intercepted.
        assertEquals(null, a.get("https://elsewhere.example/x.js"))
        val client = shadowOf(a.web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(a.web, App.request("https://app.jens.example/today.html")))
        // Returning true keeps the WebView from loading another host; the URL goes to an outside
        // activity instead.
        assertTrue(client.shouldOverrideUrlLoading(a.web, App.request("https://elsewhere.example/")))
        assertEquals("https://elsewhere.example/", shadowOf(a.activity).nextStartedActivity.dataString)
    }

    @Test fun openAndRevealHandAFileUnderTheRootsToAnotherApp() {
        val (a, data) = started()
        val pdf = File(data, "a.pdf").apply { writeText("%PDF-") }
        val hwpx = File(data, "b.hwpx").apply { writeText("x") }
        var n = 0
        fun ask(op: String, path: String) = a.ask(JSONObject().put("id", "${n++}").put("op", op).put("path", path).toString())
        ask("host.open", pdf.path).let { assertTrue(it.toString(), it.getBoolean("ok")) }
        shadowOf(a.activity).nextStartedActivity.let {
            assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf"), listOf(it.action, it.type))
            // The content URI is built from the FileProvider authority and the file's place under
            // the root.
            assertEquals("content://kr.lanletra.jens.files/files/home/data/a.pdf", it.dataString)
        }
        assertTrue(ask("host.reveal", pdf.path).getBoolean("ok"))
        // reveal starts an intent that wraps the viewing intent in EXTRA_INTENT; the wrapped
        // intent has the PDF type.
        assertEquals("application/pdf", shadowOf(a.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        assertTrue(ask("host.open", hwpx.path).getBoolean("ok"))
        assertEquals("application/haansofthwpx", shadowOf(a.activity).nextStartedActivity.type)
        // A path outside the roots is answered with not-found.
        assertEquals("not-found", ask("host.open", "/etc/hostname").getJSONObject("error").getString("code"))
        // From here on, Robolectric fails to start an activity when none resolves the intent, so
        // open reports no-viewer with a message for each file type.
        shadowOf(a.app).checkActivities(true)
        for ((file, what) in listOf(pdf to "PDF 를 열 앱이 없습니다", hwpx to "HWPX 를 열 앱이 없습니다")) {
            val error = ask("host.open", file.path).getJSONObject("error")
            assertEquals(listOf("no-viewer", what), listOf(error.getString("code"), error.getString("무엇이")))
        }
    }

    @Test fun editingNeedsASmallestWidthOf600dp() {
        // 599dp is just below the threshold, and 600dp is exactly on it.
        RuntimeEnvironment.setQualifiers("sw599dp")
        assertFalse(Device.canEdit(RuntimeEnvironment.getApplication()))
        val a = App()
        assertEquals("no-edit", a.ask("""{"id":"1","op":"host.article","url":"https://a.example/"}""").getJSONObject("error").getString("code"))
        RuntimeEnvironment.setQualifiers("sw600dp")
        assertTrue(Device.canEdit(RuntimeEnvironment.getApplication()))
    }

    @Test @Config(qualifiers = "sw600dp")
    fun articlePanelOpensHttpOverThePageAndSendsTappedLinksToTheBrowser() {
        val (a, _) = started()
        assertEquals("bad-url", a.ask("""{"id":"1","op":"host.article","url":"ftp://a.example/"}""").getJSONObject("error").getString("code"))
        // The rect is in dp: at density 2, x 10 gives a left margin of 20 px and width 300 gives
        // 600 px.
        a.ask("""{"id":"2","op":"host.article","url":"https://a.example/x","rect":{"x":10,"y":20,"width":300,"height":200}}""")
        val frame = a.web.parent as android.widget.FrameLayout
        val panel = frame.getChildAt(1) as android.webkit.WebView
        val density = a.activity.resources.displayMetrics.density
        assertEquals(listOf((10 * density).toInt(), (300 * density).toInt()), (panel.layoutParams as android.widget.FrameLayout.LayoutParams).let { listOf(it.leftMargin, it.width) })
        assertEquals("https://a.example/x", shadowOf(panel).lastLoadedUrl)
        val client = shadowOf(panel).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(panel, App.request("https://a.example/x")))
        // Only a tap, marked by gesture, to another host goes to the browser; the panel's own URL
        // stays in the panel.
        assertTrue(client.shouldOverrideUrlLoading(panel, App.request("https://b.example/y", gesture = true)))
        assertEquals("https://b.example/y", shadowOf(a.activity).nextStartedActivity.dataString)
        // After a narrow rect is sent, the panel is hidden; the change comes asynchronously, so
        // the test waits for it.
        a.ask("""{"id":"3","op":"host.article_rect","rect":{"x":0,"y":0,"width":30,"height":200}}""")
        App.await { if (panel.visibility == View.GONE) true else null }
    }

    @Test @Config(qualifiers = "sw600dp")
    fun pageImagesComeAsPngsOfTheAskedWidthForPagesInRange() {
        val (a, data) = started()
        // A PDF of 200 text lines on a 700 by 1000 page, so that it has more than one page.
        File(data, "s.pdf").writeBytes(TextPdf.write(List(200) { "line $it" }, 700, 1000))
        fun width(query: String) = a.get("https://pages.jens.example/s.pdf?$query")!!.let { r ->
            if (r.statusCode == 404) 404 else r.data.readBytes().let { java.nio.ByteBuffer.wrap(it, 16, 4).int }
        }
        // No width gives 1200, 50 rises to 200, 9999 falls to 2400, a missing page is read as the
        // first, and page 5 is out of range and gets 404.
        assertEquals(listOf(1200, 200, 2400, 400, 404), listOf(width("page=0"), width("page=3&width=50"),
            width("page=2&width=9999"), width("width=400"), width("page=5")))
        assertEquals(404, a.get("https://pages.jens.example/../s.pdf")!!.statusCode)
    }
}
