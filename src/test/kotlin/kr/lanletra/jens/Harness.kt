package kr.lanletra.jens

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import start.Host
import stubs.host.FeedServer
import stubs.host.PageRequest
import stubs.host.RenderedWebView
import java.io.File
import java.time.Duration

/** The app as Android (and the start command) joins it: MainActivity with the real EngineService bound (Host.engine). */
class App(intent: Intent = Intent(), metered: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()
    val activity: MainActivity
    val web: WebView

    init {
        fresh()
        Host.network(app, metered)
        ShadowProcess.setPid(PID)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()
        web = Host.find(activity.window.decorView, WebView::class.java)!!
    }

    /** Hands a line to window.JensShell.post, as the page does. */
    fun post(line: String) {
        val shell = shadowOf(web).getJavascriptInterface("JensShell")
        shell.javaClass.getMethod("post", String::class.java).invoke(shell, line)
    }

    /** Every line that reached window.__jensReceive. */
    fun lines(): List<JSONObject> = synchronized(RenderedWebView.scripts) { RenderedWebView.scripts.toList() }
        .mapNotNull { Host.received(it)?.let(::JSONObject) }

    fun reply(id: String, seconds: Long = 60): JSONObject =
        await(seconds) { lines().lastOrNull { it.optString("id") == id && !it.has("event") } }

    fun ask(line: String): JSONObject = post(line).let { reply(JSONObject(line).getString("id")) }

    fun events(id: String) = lines().filter { it.optString("id") == id && it.has("event") }

    fun get(url: String): WebResourceResponse? = shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url))

    companion object {
        const val PID = 4242
        val today: String = java.time.LocalDate.now().toString()

        /** Runs the main looper, its clock going with real time, until what gives a value. */
        fun <T> await(seconds: Long = 60, what: () -> T?): T {
            val end = System.currentTimeMillis() + seconds * 1000
            var clock = System.currentTimeMillis()
            while (System.currentTimeMillis() < end) {
                val now = System.currentTimeMillis()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock)); clock = now
                what()?.let { return it }
                Thread.sleep(10)
            }
            fail("nothing came in $seconds s"); throw AssertionError()
        }

        fun request(url: String, gesture: Boolean = false) = PageRequest(Uri.parse(url), gesture)

        /** Starts afresh the state that a process keeps: the :engine process, the Python runtime, the update state, FileProvider's roots. */
        fun fresh() {
            Host.engine(RuntimeEnvironment.getApplication())
            (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            Class.forName("com.chaquo.python.Python").getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            synchronized(RenderedWebView.scripts) { RenderedWebView.scripts.clear() }
            synchronized(RenderedWebView.loaded) { RenderedWebView.loaded.clear() }
            for ((name, value) in listOf("phase" to "none", "version" to "", "percent" to 0, "took" to null,
                    "apk" to null, "lastCheck" to 0L, "busy" to false, "changed" to null))
                Updates::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }

        /** The stand-in feed server on this machine, serving folder (a folder per host). */
        fun serving(folder: File, body: () -> Unit) {
            val server = FeedServer(folder, 443, File("target/jens.p12")).start()
            try { body() } finally { server.stop() }
        }

    }
}
