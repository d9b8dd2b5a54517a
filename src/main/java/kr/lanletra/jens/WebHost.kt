/*
 * Connects a WebView page to an Engine and to Android services. Requests for APP_HOST, FILES_HOST
 * and PAGES_HOST are intercepted and answered from bundled assets, from files under the engine's
 * data roots, or as PDF pages rendered to PNG. Bridge.post sends host.* ops to host() on a worker
 * thread and passes every other op to the engine. Engine lines come back through fromEngine and
 * reach the page through toScreen. The waiting map ties ask() to fromEngine, the making set drives
 * the keep-screen-on flag, and the data and scrap roots set by host.hello gate all file access
 * through inside(), so file requests answer 404 until a successful hello.
 */
package kr.lanletra.jens

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.content.FileProvider

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

/**
 * App assets at https://app.jens.example/, data files at
 * https://files.jens.example/, page images at https://pages.jens.example/,
 * bridge on window.JensShell. host.* ops are handled here on a worker
 * thread; everything else goes to the engine.
 */
class WebHost(private val activity: Activity, private val web: WebView) {

    /**
     * Every line the engine emits goes through fromEngine. toScreen posts to the UI thread itself,
     * so this callback does not depend on which thread the engine calls it from.
     */
    private val engine = Engine(activity) { fromEngine(it) }
    private val lists = ListReader(activity)
    /**
     * Maps shell-made ids to the callback that ask() is waiting on. It is a concurrent map because
     * bridge worker threads register entries while the engine callback removes them.
     */
    private val waiting = ConcurrentHashMap<String, (JSONObject) -> Unit>()
    /**
     * Source of shell ids: the first ask() gets shell-1, the next shell-2. It is atomic because
     * several host ops can call ask() at once on separate threads.
     */
    private val shellIds = AtomicInteger()
    /// Ids of make requests still running; the screen stays on while any
    /// is left.
    private val making: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Private preferences that hold the chosen theme and the DATA_OK consent flag.
     */
    private val prefs = activity.getSharedPreferences("jens", Activity.MODE_PRIVATE)
    /// Whether this device may edit (article panel, page images).
    private val editable = Device.canEdit(activity)
    /**
     * Gates the Log.d tracing in toScreen and Bridge.post, and is reported to the page as dev in
     * hello.
     */
    private val debug = BuildConfigInfo.debuggable(activity)
    /// The article panel, created on first use.
    private var article: WebView? = null
    /// Set before the panel's own load so its client lets that navigation
    /// through; cleared by the first check.
    @Volatile private var articleOpening = false
    /// Data and scrap roots reported by the engine's hello.
    @Volatile private var data: File? = null
    /**
     * Both stay null until a hello answers ok. Until then inside() matches nothing, so dataFile,
     * pageImage, stat and open treat every path as missing.
     */
    @Volatile private var scrap: File? = null
    /// Fullscreen state set by host.fullscreen; [back] leaves it.
    @Volatile private var full = false

    /// One-time setup: bridge, navigation guard, update checker, then
    /// today.html.
    @SuppressLint("SetJavaScriptEnabled")
    fun start(day: String?, auto: String? = null) {
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false  // only our hosts serve files
        // The bridge and the client are set before loadUrl, so the first page's asset requests are
        // already intercepted and JensShell exists when its scripts run.
        web.addJavascriptInterface(Bridge(), "JensShell")
        web.webViewClient = Client()
        // Builds the query from whichever values are present. For example, day "a b" with no auto
        // gives day=a%20b, and two nulls give an empty query and a bare today.html.
        val query = listOfNotNull(day?.let { "day=" + Uri.encode(it) },
                                  auto?.let { "auto=" + Uri.encode(it) })
            .joinToString("&")
        web.loadUrl("https://$APP_HOST/today.html" +
                    if (query.isEmpty()) "" else "?$query")
        // Tell the page whenever the update state changes.
        Updates.changed = {
            toScreen(Updates.json().put("event", "host.update").toString())
        }
        // Each change after this point is pushed to the page as a host.update event that carries
        // the full Updates.json state.
        Updates.check(activity)
    }

    fun checkUpdate() {
        Updates.check(activity)
    }

    /// Back press: leaves fullscreen if it is on. Returns whether it
    /// consumed the back.
    fun back(): Boolean {
        // The flag is set only by host.fullscreen. When it is off, back returns false and the
        // activity handles the press itself.
        if (!full) return false
        full = false
        (activity as? MainActivity)?.immersive(false)
        toScreen(JSONObject().put("event", "host.full_exit").toString())
        return true
    }

    /// A request line straight to the engine; a make keeps the screen on.
    fun request(text: String) {
        // Text that does not parse is still handed to the engine; only the screen-on bookkeeping
        // is skipped. Unlike Bridge.post, no mobile-data consent is asked here.
        val request = try { JSONObject(text) } catch (e: Exception) { null }
        val op = request?.optString("op").orEmpty()
        if (op == "make") {
            // The id is remembered so that fromEngine can drop it when the make's final,
            // event-less reply arrives.
            making.add(request!!.optString("id"))
            keepScreenOn()
        }
        engine.handle(text)
    }

    /// True when the active network is metered (no NOT_METERED capability).
    private fun onMobileData(): Boolean = try {
        // No active network or no capabilities gives false, so no dialog is shown. Any exception
        // also gives false.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val caps = connectivity
            ?.getNetworkCapabilities(connectivity.activeNetwork)
        caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    } catch (e: Exception) { false }

    /// Asks before a make downloads over mobile data.
    private fun askMobileData(id: String, go: () -> Unit) = activity.runOnUiThread {
        // The dialog is built on the UI thread, and go() runs there from the button listener.
        AlertDialog.Builder(activity)
            .setTitle("모바일 데이터로 받습니다")
            .setMessage("와이파이가 아닙니다. 그날 처음 만들 때 신문 지면 등 약 90MB를 받습니다.")
            .setPositiveButton("받기") { _, _ -> go() }
            // Remembered: later makes on mobile data no longer ask.
            .setNeutralButton("늘 받기") { _, _ ->
                prefs.edit().putBoolean(DATA_OK, true).apply()
                // Once the neutral choice stores DATA_OK, Bridge.post skips this dialog for every
                // later make.
                go()
            }
            .setNegativeButton("받지 않기") { _, _ -> stopMake(id) }
            // Dismissing the dialog also stops the make.
            .setOnCancelListener { stopMake(id) }
            .show()
    }

    /**
     * Imitates the engine's own output for a stopped make: first a progress line, then a final
     * reply with ok true, exit 2, level 2 and result.stopped holding the reason. The id was never
     * added to making, so the screen flag is left alone.
     */
    private fun stopMake(id: String) {
        val rejected = JSONObject()
            .put("무엇이", "만들지 않았습니다")
            .put("왜", "모바일 데이터로 약 90MB를 받아야 합니다")
            .put("어떻게", "와이파이에 이은 뒤 다시 누르십시오")
        toScreen(JSONObject().put("id", id).put("event", "progress")
            .put("line", "만들지 않습니다: 모바일 데이터 — 와이파이에 이은 뒤 다시 누르십시오.").toString())
        toScreen(JSONObject().put("v", 1).put("id", id).put("ok", true)
            .put("exit", 2).put("level", 2)
            .put("result", JSONObject().put("stopped", rejected)).toString())
    }

    /// Engine line -> page. A reply to a shell-originated op resolves
    /// a waiting caller instead; other shell lines are dropped.
    private fun fromEngine(line: String) {
        // Lines that are not JSON are dropped without a trace.
        val message = try { JSONObject(line) } catch (e: Exception) { return }
        val id = message.optString("id")
        // An event-less shell reply resolves its waiter. If ask() has already timed out and
        // removed the entry, remove returns null and the reply is discarded.
        if (id.startsWith("shell-") && !message.has("event")) {
            waiting.remove(id)?.invoke(message)  // event-less id = one verb result
            return
        }
        // Shell-id lines that carry an event fall through both branches and never reach the page.
        if (!id.startsWith("shell-")) {
            // A reply without an event ends a page request. remove returns true only for ids of
            // running makes, so the screen flag is recomputed only when a make finishes.
            if (!message.has("event") && making.remove(id)) keepScreenOn()
            toScreen(line)
        }
    }

    /// Hands a line to the page's window.__jensReceive on the UI thread.
    private fun toScreen(line: String) {
        // Only the first 300 characters are logged.
        if (debug) Log.d("JENS", line.take(300))
        val quoted = line.replace("", "")
        activity.runOnUiThread {
            // JSONObject.quote turns the line into a quoted, escaped JS string literal. The
            // window.__jensReceive guard makes the call do nothing before the page defines its
            // receiver, so lines sent earlier are lost.
            web.evaluateJavascript(
                "window.__jensReceive && __jensReceive(${JSONObject.quote(quoted)})", null)
        }
    }

    /// Keeps the screen on exactly while a make is running.
    private fun keepScreenOn() = activity.runOnUiThread {
        // The set is read when the runnable runs, not when it is posted. An add followed quickly
        // by a remove therefore ends with the flag cleared.
        if (making.isEmpty()) activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /// Run one engine op from shell-side host code and wait for its
    /// reply (worker thread only — never the UI thread).
    private fun ask(op: String, args: JSONObject, timeoutSeconds: Long = 900): JSONObject {
        // The shell- prefix is what fromEngine uses to tell these replies apart from the page's
        // own ids.
        val id = "shell-" + shellIds.incrementAndGet()
        val done = CountDownLatch(1)
        // Starts as a timeout failure and stays that way if the latch expires before a reply.
        var reply: JSONObject = fail("timeout", "엔진이 답하지 않았습니다", op, "앱을 닫았다가 다시 여십시오")
        // The callback is registered before the op is sent, so a reply that comes back at once is
        // not missed.
        waiting[id] = { reply = it; done.countDown() }
        engine.handle(args.put("id", id).put("op", op).toString())
        // The await result is ignored. After at most 900 s by default, whatever reply holds is
        // returned, and removing the entry makes fromEngine discard a late answer.
        done.await(timeoutSeconds, TimeUnit.SECONDS)
        waiting.remove(id)
        return reply
    }

    /**
     * Runs on the thread started by Bridge.post. Each branch returns a reply without an id, and
     * Bridge adds it. Several ops just answer ok().
     */
    private fun host(id: String, op: String, args: JSONObject): JSONObject = when (op) {
        "host.hello" -> hello()
        "host.pick_home" -> fail("unsupported", "이 앱에서는 자료 폴더를 바꾸지 않습니다", "", "")
        "host.flow" -> ok().put("html",
            activity.assets.open("flow.html").bufferedReader().use { it.readText() })
        "host.read_lists" -> readLists(id, args.optString("day"))
        "host.day" -> ok()
        "host.info" -> ok()
            .put("built", BuildConfigInfo.built(activity))
            .put("engine_config", "")
            .put("tray", false).put("bundled", true)
        "host.theme" -> theme(args.optString("theme"))
        "host.rail" -> ok()
        "host.licenses" -> licenses(args.optString("path"))
        "host.stat" -> stat(args.optJSONArray("paths"))
        "host.open" -> open(args.optString("path"), reveal = false)
        "host.reveal" -> open(args.optString("path"), reveal = true)
        "host.article" -> {
            // The panel exists only on devices where Device.canEdit allowed editing. Other devices
            // get a no-edit failure.
            if (editable) article(args.optString("url"), args.optJSONObject("rect"))
            else fail("no-edit", "이 앱에서는 스크랩을 편집하지 않습니다", "", "고쳐서 보낼 판은 PC 에서 만드십시오")
        }
        "host.article_rect" -> {
            if (editable) {
                // Placement is posted to the UI thread, so ok() returns before the panel has
                // actually moved.
                activity.runOnUiThread { placeArticle(args.optJSONObject("rect")) }
                ok()
            } else fail("no-edit", "이 앱에서는 스크랩을 편집하지 않습니다", "", "고쳐서 보낼 판은 PC 에서 만드십시오")
        }
        "host.fullscreen" -> fullscreen(args.optBoolean("on"))
        "host.go" -> ok()
        "host.update_check" -> Updates.checkNow(activity)
        "host.update_apply" -> Updates.apply(activity)
        "host.update" -> Updates.json()
        else -> fail("unknown-op", "알 수 없는 요청: " + op, "", "")
    }

    /// Opens an http(s) article in a panel over the page; an empty url
    /// hides the panel.
    private fun article(url: String, rect: JSONObject?): JSONObject {
        // An empty url hides the panel and blanks its page, but keeps the view for later reuse.
        if (url.isEmpty()) {
            activity.runOnUiThread {
                article?.apply { visibility = View.GONE; loadUrl("about:blank") }
            }
            return ok()
        }
        val uri = Uri.parse(url)
        // Only http and https are shown in the panel. A missing or other scheme gets bad-url.
        if (uri.scheme != "https" && uri.scheme != "http") {
            return fail("bad-url", "기사 주소가 틀렸습니다", url,
                "[원문 열기]로 기본 브라우저에서 보십시오")
        }
        activity.runOnUiThread {
            // The panel is created on the first call only, on the UI thread, and kept in article.
            val view = article ?: WebView(activity).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.setSupportMultipleWindows(false)
                // Links the user taps open in the system browser; the
                // panel's own load goes through.
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView, request: WebResourceRequest,
                    ): Boolean {
                        // While articleOpening is false, taps on links go to the system browser.
                        // Navigations without a gesture, such as redirects, stay in the panel, and
                        // the first one clears the flag.
                        if (!articleOpening && request.hasGesture()) {
                            try {
                                activity.startActivity(
                                    Intent(Intent.ACTION_VIEW, request.url)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } catch (e: ActivityNotFoundException) {}
                            // The navigation is blocked even when no app can take the link.
                            return true
                        }
                        articleOpening = false
                        return false
                    }
                    // A load with no redirect never reaches the check above.
                    override fun onPageFinished(view: WebView, url: String) { articleOpening = false }
                }
                (web.parent as? FrameLayout)?.addView(this, FrameLayout.LayoutParams(1, 1))
                // The panel joins web's parent only when that parent is a FrameLayout. Its 1×1
                // size is a placeholder until placeArticle runs.
                article = this
            }
            placeArticle(rect)
            // The flag is set just before loadUrl so that the first check for this load lets it
            // through.
            articleOpening = true
            view.loadUrl(url)
        }
        return ok()
    }

    /// Places the panel at the page's rect (CSS px scaled by density);
    /// hidden when the rect is too small.
    private fun placeArticle(rect: JSONObject?) {
        val view = article ?: return
        val density = activity.resources.displayMetrics.density
        // Each rect field is scaled by density, and a missing rect gives zeros. For example,
        // density 2 and rect x 10, y 20, width 300, height 200 give 20, 40, 600 and 400 px.
        val (x, y, w, h) = listOf("x", "y", "width", "height").map { (rect?.optDouble(it, 0.0) ?: 0.0) * density }
        // The limit is 40 CSS px per side, which is 80 px at density 2. A null rect always hides
        // the panel.
        if (w < 40 * density || h < 40 * density) {
            view.visibility = View.GONE
            return
        }
        view.layoutParams = FrameLayout.LayoutParams(w.toInt(), h.toInt()).apply {
            leftMargin = web.left + x.toInt()
            // The margins add web's own offset, because the panel shares web's parent rather than
            // living inside web.
            topMargin = web.top + y.toInt()
        }
        view.visibility = View.VISIBLE
        // Keeps the panel above the main WebView in the parent's drawing order.
        view.bringToFront()
    }

    private fun fullscreen(on: Boolean): JSONObject {
        // The flag changes at once, while immersive mode is applied later on the UI thread.
        full = on
        activity.runOnUiThread { (activity as? MainActivity)?.immersive(on) }
        return ok()
    }

    /// Stores the picked theme and repaints the activity.
    private fun theme(theme: String): JSONObject {
        // Only dark and light are accepted; anything else, including an empty value, gets
        // bad-theme.
        if (theme !in setOf("dark", "light")) {
            return fail("bad-theme", "화면 밝기를 알 수 없습니다", theme, "다크·라이트 가운데 선택하십시오")
        }
        prefs.edit().putString("theme", theme).apply()
        (activity as? MainActivity)?.let { a -> a.runOnUiThread { a.paintTheme(theme) } }
        return ok().put("theme", theme)
    }

    /// Bundled licenses: a directory returns its file list, a file its text.
    private fun licenses(path: String): JSONObject {
        // A blank path means README.txt, and leading and trailing slashes are trimmed.
        val relative = path.ifBlank { "README.txt" }.trim('/')
        // Rejects empty, . and .. segments: a//b and ../x both give bad-path, so reads stay under
        // licenses/.
        if (relative.split('/').any { it.isEmpty() || it == "." || it == ".." }) {
            return fail("bad-path", "라이선스 폴더 밖의 파일입니다", path, "")
        }
        val asset = "licenses/$relative"
        // AssetManager.list gives entries for a directory and none for a file, so a file falls
        // through to open().
        val entries = activity.assets.list(asset)
        if (!entries.isNullOrEmpty()) {
            val files = mutableListOf<String>()
            // Walks depth first with each directory's names sorted. An entry that itself lists
            // children counts as a directory. For example, licenses/a/x.txt is reported as
            // a/x.txt.
            fun walk(directory: String) {
                val names = activity.assets.list(directory).orEmpty().sorted()
                for (name in names) {
                    val child = "$directory/$name"
                    if (!activity.assets.list(child).isNullOrEmpty()) walk(child)
                    else files.add(child.removePrefix("licenses/"))
                }
            }
            walk(asset)
            return ok().put("files", JSONArray(files))
        }
        // A path that is neither a listed directory nor an openable asset gets no-licenses.
        return try {
            val text = activity.assets.open(asset).bufferedReader().use { it.readText() }
            ok().put("text", text)
        } catch (e: IOException) {
            fail("no-licenses", "라이선스 파일을 읽지 못했습니다", asset, "앱을 다시 설치하십시오")
        }
    }

    /// The canonical file if it lies under the data or scrap root, else null.
    private fun inside(path: String): File? {
        if (path.isEmpty()) return null
        // canonicalFile resolves .. and symbolic links. The prefix test needs root plus separator,
        // so the root itself and a sibling such as /r2 next to /r are rejected. For example,
        // /r/../s/x becomes /s/x and matches neither root.
        val file = File(path).canonicalFile
        return listOfNotNull(data, scrap).map { it.canonicalFile }
            .firstOrNull { file.path.startsWith(it.path + File.separator) }
            ?.let { file }
    }

    /// Reads each outlet's listing pages for the day and hands them to the
    /// engine's listing op, reporting progress as it goes.
    private fun readLists(id: String, day: String): JSONObject {
        // A failed gaps reply has no gaps array and gives an empty list, so nothing is read.
        val gaps = ask("gaps", JSONObject().put("day", day)).optJSONArray("gaps") ?: JSONArray()
        // Outlets whose browse value is null are skipped.
        val outlets = (0 until gaps.length()).map { gaps.getJSONObject(it) }.filter { !it.isNull("browse") }
        val results = JSONArray(); val problems = JSONArray(); var index = 0
        for (outlet in outlets) {
            index++
            val name = outlet.optString("name"); val site = outlet.optString("outlet")
            var target: String? = outlet.optString("browse")
            // Paging starts at first_page (1 by default) and reads at most 70 pages. With first 1,
            // those are pages 1 to 70.
            val first = outlet.optInt("first_page", 1); var number = first; var wrote = 0
            while (target != null && number < first + 70) {
                sendProgress(id, JSONObject().put("read", JSONObject()
                    .put("name", name).put("page", number)
                    .put("index", index).put("count", outlets.size)))
                // A read failure ends only this outlet; the loop goes on with the next one.
                val html = try { lists.read(target) }
                catch (exception: Exception) {
                    logLine(id, "$name ${number}쪽을 열지 못함: ${exception.message}")
                    problems.put("${name} ${number}쪽을 열지 못했습니다. ${exception.message}. " +
                        "이 매체는 빈틈으로 남습니다. 인터넷 연결을 확인하고 [새 판 만들기]를 누르십시오.")
                    break
                }
                val scanned = JSONObject().put("day", day).put("outlet", site)
                    .put("page", number).put("html", html)
                val response = ask("listing", scanned)
                val result = response.optJSONObject("result")
                // Any of three conditions stops the outlet: ok is false, result is missing, or
                // result has an error. why comes from result.error, or else from the error
                // object's 왜 field.
                if (!response.optBoolean("ok") || result == null || result.has("error")) {
                    val why = result?.optString("error")
                        ?: response.optJSONObject("error")?.optString("왜") ?: ""
                    logLine(id, "$name ${number}쪽: $why"); problems.put(
                        "${name} ${number}쪽을 엔진이 읽지 못했습니다. $why"); break
                }
                // Adds up the engine's new count for each page read.
                wrote += result.optInt("new")
                logLine(id, "$name ${number}쪽: ${result.opt("found")}건 · 새 ${result.opt("new")}건 · 가장 오래된 ${result.opt("oldest")}" + if (result.optBoolean("capped")) " · 쪽 상한에 닿아 멈춤(범위 시작까지는 못 읽음)" else "")
                val nextTarget = result.optString("next")
                // Android's org.json optString gives the text null for a JSON null, so both that
                // and an empty next end paging.
                target = if (nextTarget.length > 0 && nextTarget != "null") nextTarget else null
                number++
            }
            logLine(id, "${name}: 새 ${wrote}건")
            // number is not advanced for a failed page. For example, pages 1 and 2 read and page 3
            // fails gives 2 pages.
            results.put(JSONObject().put("name", name).put("text", "새 ${wrote}건 · ${number - first}쪽"))
        }
        // The reply is ok even when problems were recorded; the problems array carries the
        // failures.
        return ok().put("count", outlets.size).put("results", results).put("problems", problems)
    }

    /**
     * Progress uses the page's own request id, so it goes straight to toScreen and never through
     * fromEngine.
     */
    private fun sendProgress(id: String, fields: JSONObject) =
        toScreen(fields.put("id", id).put("event", "progress").toString())

    private fun logLine(id: String, line: String) =
        sendProgress(id, JSONObject().put("line", line))

    /// Opens (or, with [reveal], shares) a file under the data roots in
    /// another app; reports no-viewer when no app takes it.
    private fun open(path: String, reveal: Boolean): JSONObject {
        // The file must be a regular file under a data root.
        val file = inside(path)?.takeIf { it.isFile } ?: return fail(
            "not-found", "열 파일이 없습니다", path, "PDF 를 먼저 만드십시오")
        val authority = "${activity.packageName}.files"
        // getUriForFile throws when the file lies outside the provider's configured paths.
        // Bridge.post turns that exception into a shell failure.
        val uri = FileProvider.getUriForFile(activity, authority, file)
        val hwp = file.name.endsWith(".hwpx", ignoreCase = true)
        // For hwpx, several MIME types are tried in order, because any one of them may be the one
        // an installed viewer declares.
        val candidates = if (hwp) {
            listOf(
                "application/haansofthwpx",
                "application/x-hwpx",
                "application/vnd.hancom.hwpx",
                "application/hwp+zip"
            )
        } else listOf("application/pdf")
        // Reveal offers only a share chooser. For hwpx, viewing also falls back to that chooser
        // after the VIEW intents.
        val intents = if (reveal) {
            listOf(shareIntent(hwp, uri, file))
        } else candidates.map { mime ->
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } + if (hwp) listOf(shareIntent(hwp, uri, file)) else emptyList()
        // Try each intent on the UI thread until one starts.
        val latch = CountDownLatch(1)
        // Written on the UI thread and read only after the latch.
        var dialogUp = false
        activity.runOnUiThread {
            try {
                for (intent in intents) {
                    try {
                        // Returning from the lambda still runs the finally block, so the latch is
                        // always released.
                        activity.startActivity(intent); dialogUp = true; return@runOnUiThread
                    } catch (e: ActivityNotFoundException) {}
                }
            } finally { latch.countDown() }
        }
        // Waits at most 10 s for the UI thread to try the intents.
        latch.await(10, TimeUnit.SECONDS)
        return if (dialogUp) ok() else fail(
            "no-viewer",
            if (hwp) "HWPX 를 열 앱이 없습니다"
            else "PDF 를 열 앱이 없습니다",
            "",
            if (hwp)
                "한컴오피스 Viewer 를 설치하거나 PC 에서 여십시오"
            else "Google Drive 나 PDF 보기 앱을 설치하십시오"
        )
    }

    /**
     * The chooser is titled with the file name. A PDF is typed as application/pdf and hwpx as
     * octet-stream.
     */
    private fun shareIntent(hwp: Boolean, uri: Uri, file: File): Intent =
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType(if (hwp) "application/octet-stream" else "application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            file.name)

    /// Engine hello plus what this shell offers; remembers the data roots.
    private fun hello(): JSONObject {
        // engine.hello returns JSON text. The roots change only on an ok answer, so a failed hello
        // keeps any earlier roots.
        val engine = JSONObject(this.engine.hello())
        if (engine.optBoolean("ok")) {
            data = File(engine.optString("data"))
            scrap = File(engine.optString("scrap"))
        }
        // org.json drops a key whose value is null, so data is left out before the first
        // successful hello.
        return ok()
            .put("mode", "app").put("app", BuildConfigInfo.version(activity))
            .put("site", "https://www.jens.example/jens/").put("files", "https://$APP_HOST/files/")
            .put("pages", "https://$PAGES_HOST/")
            .put("data", data?.path).put("engine", engine)
            .put("theme", prefs.getString("theme", "dark"))
            .put("dev", debug)
            .put("features", JSONObject()
                .put("edit", editable).put("pdf", "pdfjs")
                .put("sequence", "engine")
                .put("platform", "android"))
    }

    /// Serves a file relative to the data root, only if it stays inside
    /// the reported roots.
    private fun dataFile(relative: String): WebResourceResponse {
        // relative has already been URL-decoded by the caller.
        val root = data ?: return notFound()
        val file = inside(File(root, relative).path)?.takeIf { it.isFile }
            ?: return notFound()
        return response(file.inputStream(), file.name).apply {
            // The page fetches these files from another origin, so CORS allows APP_HOST, and
            // no-store keeps changed files from being cached.
            responseHeaders = mapOf(
                "Cache-Control" to "no-store",
                "Access-Control-Allow-Origin" to "https://$APP_HOST",
            )
        }
    }

    /// Renders one page of a PDF under the data root as a PNG.
    private fun pageImage(
        relative: String,
        pageParam: String?,
        widthParam: String?,
    ): WebResourceResponse {
        // Only files whose names end in lowercase .pdf and that lie under the roots are rendered.
        val target = data?.let { inside(File(it, relative).path)?.takeIf { f -> f.isFile && f.name.endsWith(".pdf") } }
            ?: return notFound()
        // page defaults to 1 and never goes below 1. width defaults to 1200 and is clamped to
        // 200–2400, so width=5000 gives 2400.
        val page = (pageParam?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val width = (widthParam?.toIntOrNull() ?: 1200).coerceIn(200, 2400)
        return try {
            ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    if (page > renderer.pageCount) return notFound()
                    renderer.openPage(page - 1).use { shown ->
                        val height = (width.toDouble() * shown.height / shown.width)
                            .toInt().coerceAtLeast(1)
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        // The bitmap is filled with white first because PNG keeps alpha, and
                        // transparent areas would otherwise show through.
                        bitmap.eraseColor(Color.WHITE)
                        shown.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        val sink = ByteArrayOutputStream()
                        // PNG is lossless, so the quality argument has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, sink)
                        bitmap.recycle()
                        return WebResourceResponse(
                            "image/png", null, ByteArrayInputStream(sink.toByteArray())
                        ).apply {
                            responseHeaders = mapOf(
                                "Cache-Control" to "no-store",
                                "Access-Control-Allow-Origin" to "https://$APP_HOST",
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) { notFound() }
    }

    /// Existence, size and mtime for paths inside the data roots.
    private fun stat(paths: JSONArray?): JSONObject {
        val stats = JSONArray()
        // The time is formatted in the device's default zone, with no zone suffix.
        val mtime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
        // A null array gives an empty stats list.
        for (i in 0 until (paths?.length() ?: 0)) {
            val path = paths!!.optString(i)
            // A path outside the roots is reported exactly as a missing file would be.
            val file = inside(path)
            stats.put(if (file != null && file.exists())
                JSONObject().put("path", path).put("exists", true)
                    .put("size", file.length()).put("mtime", mtime.format(file.lastModified()))
            else JSONObject().put("path", path).put("exists", false))
        }
        return ok().put("stats", stats)
    }

    private fun appFile(path: String): WebResourceResponse {
        // An empty path serves today.html.
        val name = path.ifEmpty { "today.html" }
        return try {
            when {
                // The tags are inserted only before the first viewer.mjs script tag. If that tag
                // is absent, the viewer is served unchanged.
                name == "pdfjs/web/viewer.html" -> {
                    // Adds the shell's pdf.js stylesheet and options script
                    // before the viewer module.
                    val html = activity.assets.open(name).bufferedReader().use { it.readText() }
                        .replaceFirst(
                            "<script src=\"viewer.mjs\"",
                            "<link rel=\"stylesheet\" href=\"/shell/pdfjs-hide.css\">" +
                                "<script src=\"/shell/pdfjs-options.js\"></script>" +
                                "<script src=\"viewer.mjs\"")
                        .toByteArray()
                    response(ByteArrayInputStream(html), name)
                }
                // Paths under shell/ and pdfjs/ come from the asset root. Every other app page
                // comes from web/.
                name.startsWith("shell/") || name.startsWith("pdfjs/") -> response(
                    activity.assets.open(name), name)
                // files/ on the app host goes to the same handler as FILES_HOST, which matches the
                // files URL that hello reports.
                name.startsWith("files/") ->
                    dataFile(Uri.decode(name.removePrefix("files/")))
                else -> {
                    // A missing asset throws here, and the catch turns it into a 404.
                    val raw = activity.assets.open("web/$name")
                    // today.html loads the Android bridge script first.
                    if (name != "today.html") return response(raw, name)
                    val html = raw.bufferedReader().use { it.readText() }
                        .replaceFirst("<head>", "<head><script src=\"/shell/android.js\"></script>")
                        .toByteArray()
                    response(ByteArrayInputStream(html), name)
                }
            }
        } catch (e: Exception) { notFound() }
    }

    private fun response(stream: InputStream, name: String): WebResourceResponse {
        // The extension is matched in lowercase. For example, a.MJS is served as text/javascript
        // with utf-8. A name with no extension is served as octet-stream.
        val mime = TYPES[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
        val textual = mime.startsWith("text/") || mime.endsWith("javascript")
            || mime.endsWith("json") || mime.endsWith("svg+xml")
        return WebResourceResponse(mime, if (textual) "utf-8" else null, stream)
    }

    /**
     * A real 404 status with an empty body, so a fetch in the page sees the failure.
     */
    private fun notFound() = WebResourceResponse(
        "text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    /// window.JensShell: host.* ops run on a worker thread; everything else
    /// goes to the engine.
    inner class Bridge {
        // The WebView calls JavascriptInterface methods on its own background thread, not the UI
        // thread.
        @JavascriptInterface fun post(text: String) {
            // Text that is not JSON is dropped and gets no reply.
            val request = try { JSONObject(text) } catch (e: Exception) { return }
            val id = request.optString("id")
            val op = request.optString("op")
            if (debug) Log.d("JENS", "$id $op")

            if (op.startsWith("host.")) {
                // Each host op gets its own thread, so slow ops such as host.read_lists do not
                // block the ops that follow.
                thread(name = op) {
                    // Any exception becomes a shell failure carrying the first 300 characters of
                    // the exception text.
                    val reply = try { host(id, op, request) }
                        catch (e: Exception) {
                        fail("shell", "셸에서 오류가 났습니다",
                                e.toString().take(300), "앱을 닫았다가 다시 여십시오")
                    }
                    toScreen(reply.put("id", id).toString())
                }
                return
            }
            // A make on mobile data waits for the user's consent.
            if (op == "make" && onMobileData() && !prefs.getBoolean(WebHost.DATA_OK, false)) {
                // After consent, the make is recorded and sent from the dialog's button, on the UI
                // thread.
                askMobileData(id) { making.add(id); keepScreenOn(); engine.handle(text) }
                return
            }
            if (op == "make") { making.add(id); keepScreenOn() }
            engine.handle(text)
        }
    }

    private inner class Client : WebViewClient() {
        /**
         * Any host other than the three returns null, and the WebView loads it normally.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val uri = request.url
            val host = uri.host ?: return null
            // Leading slashes are removed, so a request for the bare host gives an empty path.
            val path = uri.path?.trimStart('/').orEmpty()
            return when (host) {
                APP_HOST -> appFile(path)
                FILES_HOST -> dataFile(Uri.decode(path))
                // Page images are served only on devices that may edit.
                PAGES_HOST -> if (editable)
                    pageImage(
                        Uri.decode(path),
                        uri.getQueryParameter("page"),
                        uri.getQueryParameter("width"),
                    ) else notFound()
                else -> null
            }
        }

        // Links outside the app open in the system browser.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // Only APP_HOST pages stay in the WebView. Other http(s) links go to a browser, and
            // all other schemes are blocked.
            if (uri.host == APP_HOST) return false
            if (uri.scheme == "https" || uri.scheme == "http") {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) { /* no browser: quiet, not a crash */ }
            }
            return true
        }
    }

    companion object {
        const val APP_HOST = "app.jens.example"
        /// Preference key: the user allowed makes on mobile data.
        const val DATA_OK = "mobile_data_ok"
        const val FILES_HOST = "files.jens.example"
        const val PAGES_HOST = "pages.jens.example"

        /**
         * Extension to MIME table used by response() for every served file.
         */
        val TYPES = mapOf(
            "html" to "text/html", "wasm" to "application/wasm",
            "ftl" to "text/plain", "js" to "text/javascript", "mjs" to "text/javascript",
            "css" to "text/css",
            "json" to "application/json", "svg" to "image/svg+xml",
            "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
            "gif" to "image/gif",
            "woff2" to "font/woff2", "woff" to "font/woff",
            "ttf" to "font/ttf", "otf" to "font/otf",
            "pdf" to "application/pdf", "txt" to "text/plain", "csv" to "text/csv",
        )

        fun ok(): JSONObject = JSONObject().put("ok", true)

        /**
         * Every failure has the same shape: ok false, plus an error with a code and three
         * explanatory fields.
         */
        fun fail(code: String, what: String, why: String, how: String): JSONObject =
            JSONObject().put("ok", false).put("error", JSONObject()
                .put("code", code).put("무엇이", what).put("왜", why).put("어떻게", how))

    }
}
