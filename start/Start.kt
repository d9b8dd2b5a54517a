/*
 * The app's start on its host, Robolectric, the way Android would run it:
 *   Start MainActivity|ProbeActivity|EngineService [-e KEY VALUE] [--ez KEY BOOL] [--ei KEY INT]
 *         [--qualifiers Q] [--metered]
 * It launches the activity (or sends EngineService a start command) with those extras, hands
 * bindService the real EngineService's binder and delivers startForegroundService intents to it
 * (a kill of the engine's pid ends that service's process, as Host.kill says), then plays the
 * part of today.html and no more: each line of standard input goes to window.JensShell's post,
 * and every line handed to window.__jensReceive is printed, with
 * ProbeActivity's screen text and the JENS log lines. A line "GET URL" asks the screen's
 * WebViewClient for that URL, as the page's fetch would; "press WORD" taps the shown dialog's
 * button and "cancel" cancels it; "allow installs" turns on installing from this app; "back"
 * presses Back; "wait SECONDS" holds the next lines back that long. In input lines, {files}
 * stands for the app's files folder, where the data roots lie. Each activity that the app
 * starts is printed. The active network is Wi-Fi, or mobile data with --metered. The main
 * looper runs, its clock advancing with real time, until input has ended and nothing is pending.
 */
package start

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.widget.TextView
import kr.lanletra.jens.EngineService
import kr.lanletra.jens.MainActivity
import kr.lanletra.jens.ProbeActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import stubs.host.PageRequest
import stubs.host.RenderedWebView
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess

object Start {
    @JvmStatic fun main(args: Array<String>) {
        System.setProperty("jens.start", args.joinToString("\u0001"))
        val result = JUnitCore.runClasses(Run::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class Run {
    private val app = RuntimeEnvironment.getApplication()
    private val outstanding = mutableSetOf<String>()
    private var lastOutput = System.currentTimeMillis()

    private fun out(line: String) { println(line); System.out.flush(); lastOutput = System.currentTimeMillis() }

    @Test fun run() {
        val args = System.getProperty("jens.start").orEmpty().split("\u0001").filter { it.isNotEmpty() }
        val intent = Intent()
        var metered = false
        var i = 1
        while (i < args.size) {
            when (args[i]) {
                "-e" -> intent.putExtra(args[i + 1], args[i + 2]).also { i += 3 }
                "--ez" -> intent.putExtra(args[i + 1], args[i + 2].toBoolean()).also { i += 3 }
                "--ei" -> intent.putExtra(args[i + 1], args[i + 2].toInt()).also { i += 3 }
                "--qualifiers" -> RuntimeEnvironment.setQualifiers(args[i + 1]).also { i += 2 }
                "--metered" -> metered = true.also { i++ }
                else -> error("unknown argument ${args[i]}")
            }
        }
        Host.network(app, metered)
        ShadowProcess.setPid(4242)   // a process has a pid; EngineJobs stops a job by it
        // As on a fresh install, this app may not install packages until the user allows it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Android's part: the real service, whose binder a bind gets and whose start commands
        // the started intents become; a kill of its process brings a new one (Host.kill).
        Host.engine(app)
        var starts = 0
        var activity: Activity? = null
        when (val target = args.firstOrNull() ?: "MainActivity") {
            "MainActivity", "ProbeActivity" -> {
                val cls = if (target == "MainActivity") MainActivity::class.java else ProbeActivity::class.java
                if (target == "MainActivity") intent.getStringExtra("request")?.let { track(it) }
                activity = Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()
            }
            "EngineService" -> Host.service.onStartCommand(intent.setClass(app, EngineService::class.java), 0, ++starts)
            else -> error("unknown start $target")
        }

        val input = LinkedBlockingQueue<String>()
        val ended = java.util.concurrent.atomic.AtomicBoolean()
        thread(name = "stdin", isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            ended.set(true)
        }
        val bridge = Executors.newSingleThreadExecutor { Thread(it, "JavaBridge") }
        val web = (activity as? MainActivity)?.let { Host.find(it.window.decorView, WebView::class.java) }
        // ProbeActivity's screen text (kept even when its print probe shows a WebView instead).
        val box = (activity as? ProbeActivity)?.let { Host.find(it.window.decorView, TextView::class.java) }
        var scripts = 0; var logs = 0; var screen: String? = null
        var clock = System.currentTimeMillis()
        var holdUntil = 0L
        while (true) {
            while (true) {
                val started = shadowOf(app).nextStartedService ?: break
                Host.service.onStartCommand(started, 0, ++starts)
            }
            while (System.currentTimeMillis() >= holdUntil) {
                val line = (input.poll() ?: break).replace("{files}", app.filesDir.path)
                if (line.isBlank()) continue
                if (line.startsWith("GET ")) { get(web, line.removePrefix("GET ").trim()); continue }
                if (line.startsWith("press ") || line == "cancel") { answer(line.removePrefix("press ")); continue }
                if (line.startsWith("wait ")) { holdUntil = System.currentTimeMillis() + (line.removePrefix("wait ").toDouble() * 1000).toLong(); continue }
                @Suppress("DEPRECATION") if (line == "back") { activity?.onBackPressed(); continue }
                if (line == "allow installs") { shadowOf(app.packageManager).setCanRequestPackageInstalls(true); continue }
                track(line)
                val shell = web?.let { shadowOf(it).getJavascriptInterface("JensShell") }
                    ?: error("the screen has no window.JensShell")
                bridge.execute { shell.javaClass.getMethod("post", String::class.java).invoke(shell, line) }
            }
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - clock))
            clock = now
            val all = synchronized(RenderedWebView.scripts) { RenderedWebView.scripts.drop(scripts) }
            scripts += all.size
            for (script in all) {
                val line = Host.received(script) ?: continue
                out(line)
                JSONObject(line).let { if (!it.has("event")) outstanding.remove(it.optString("id")) }
            }
            val log = ShadowLog.getLogsForTag("JENS")
            for (item in log.drop(logs)) if (item.type >= Log.INFO) out("log: ${item.msg}")
            logs = log.size
            box?.text?.toString()?.takeIf { it != screen }?.let { screen = it; out("screen: $it") }
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it !== dialog }?.let { d ->
                dialog = d
                val s = shadowOf(d)
                out("dialog: ${s.title} — ${s.message} " + listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                    AlertDialog.BUTTON_NEGATIVE).joinToString(" ") { "[${d.getButton(it).text}]" })
            }
            while (true) {
                val started = activity?.let { shadowOf(it).nextStartedActivity } ?: break
                out("started: ${started.action} ${started.dataString ?: ""} ${started.type ?: ""}".trim() +
                    (started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { " (${it.type} ${it.extras?.get(Intent.EXTRA_STREAM)})" } ?: ""))
            }
            val busy = Thread.getAllStackTraces().keys.any { t -> t.isAlive && BUSY.any { t.name.startsWith(it) } }
            if (ended.get() && input.isEmpty() && now >= holdUntil && outstanding.isEmpty() && !busy && now - lastOutput > 1500) break
            Thread.sleep(20)
        }
    }

    private fun track(line: String) {
        runCatching { JSONObject(line).optString("id") }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { outstanding.add(it) }
    }

    /** As the page's fetch: the URL through the screen's WebViewClient. */
    private fun get(web: WebView?, url: String) {
        val client = web?.let { shadowOf(it).webViewClient } ?: error("no screen")
        val response = client.shouldInterceptRequest(web, PageRequest(Uri.parse(url))) ?: return out("GET $url: not served by the app")
        val body = response.data.readBytes()
        out("GET $url: ${response.statusCode.takeIf { it != 0 } ?: 200} ${response.mimeType} ${body.size} bytes")
        val text = body.toString(Charsets.UTF_8)
        if (response.mimeType.startsWith("text/")) {
            out("  " + text.take(160).replace("\n", " "))
            text.lines().filter { it.contains("/shell/") }.forEach { out("  … " + it.trim().take(300)) }
        }
    }

    private var dialog: AlertDialog? = null

    /** A tap on the shown dialog's button with that word, or "cancel" (back). */
    private fun answer(word: String) {
        val d = dialog?.takeIf { it.isShowing } ?: return out("no dialog is shown")
        if (word == "cancel") return d.cancel()
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE)
            .map { d.getButton(it) }.firstOrNull { it.text == word }?.performClick() ?: out("no button $word")
    }

    private companion object {
        val BUSY = listOf("probe", "print-test", "pyprint-test", "engine-soak", "update", "make-", "webview-load", "JensPrint", "host.")
    }
}
