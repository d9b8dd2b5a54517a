/*
 * Stand-in for the WebView renderer (Chromium), which can't run here: a Robolectric shadow of
 * android.webkit.WebView, used by the start command and the tests, not compiled into the app.
 * loadUrl loads the page through the WebViewClient's shouldInterceptRequest, else from the URL
 * itself (file:, http(s)), then calls onReceivedError or onPageFinished. evaluateJavascript
 * answers outerHTML with the loaded page and runs the print bridge's fonts-ready call; every
 * script is kept in order. createPrintDocumentAdapter writes the page's text as a PDF.
 */
package stubs.host

import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

@Implements(WebView::class)
class RenderedWebView : ShadowWebView() {
    @RealObject private lateinit var view: WebView
    @Volatile private var html: String? = null
    private val ui = Handler(Looper.getMainLooper())

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        synchronized(loaded) { loaded.add(view) }
        html = null
        val request = PageRequest(Uri.parse(url))
        thread(name = "webview-load") {
            val page = try {
                val intercepted = webViewClient?.shouldInterceptRequest(view, request)
                when {
                    intercepted != null -> intercepted.data.use { it.readBytes() }.toString(Charsets.UTF_8)
                    url.startsWith("about:") -> ""
                    url.startsWith("http") -> fetch(url)
                    else -> URL(url).readText()
                }
            } catch (e: Exception) {
                ui.post { webViewClient?.onReceivedError(view, request, Failure(e.toString())) }
                return@thread
            }
            ui.post { html = page; webViewClient?.onPageFinished(view, url) }
        }
    }

    private fun fetch(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 20_000
        try {
            return (if (c.responseCode < 400) c.inputStream else c.errorStream ?: c.inputStream).use { it.readBytes() }.toString(Charsets.UTF_8)
        } finally { c.disconnect() }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        synchronized(scripts) { scripts.add(script) }
        when {
            script == "document.documentElement.outerHTML" -> ui.post { callback?.onReceiveValue(JSONObject.quote(html ?: "")) }
            script.contains("JensPrint.ready()") -> getJavascriptInterface("JensPrint")?.let { bridge ->
                thread(name = "JensPrint") { bridge.javaClass.getMethod("ready").apply { isAccessible = true }.invoke(bridge) }
            }
            else -> callback?.let { ui.post { it.onReceiveValue("null") } }
        }
    }

    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        private var attrs: PrintAttributes? = null
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) {
            attrs = new
            callback.onLayoutFinished(PrintDocumentInfo.Builder(documentName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
        }

        override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor,
                             cancel: CancellationSignal?, callback: WriteResultCallback) {
            val size = attrs?.mediaSize ?: PrintAttributes.MediaSize.ISO_A4
            val pdf = TextPdf.write(text(html ?: ""), size.widthMils * 72 / 1000, size.heightMils * 72 / 1000)
            FileOutputStream(destination.fileDescriptor).write(pdf)
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }

    /** The page's text, a line for each block. */
    private fun text(page: String): List<String> = page
        .replace(Regex("(?is)<(script|style)\\b.*?</\\1>"), "")
        .replace(Regex("(?i)<(br|/p|/li|/h\\d|/div|/tr|/title)\\b[^>]*>"), "\n")
        .replace(Regex("<[^>]*>"), "")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
        .lines().map { it.trim() }.filter { it.isNotEmpty() }

    private class Failure(private val text: String) : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription(): CharSequence = text
    }

    companion object {
        /** Every script that any WebView was given, in order. */
        @JvmStatic val scripts: MutableList<String> = mutableListOf()
        /** Every WebView that was given a page to load, in order. */
        @JvmStatic val loaded: MutableList<WebView> = mutableListOf()
    }
}

/** A main-frame GET of a URL, with or without the user's gesture. */
class PageRequest(private val uri: Uri, private val gesture: Boolean = false) : WebResourceRequest {
    override fun getUrl() = uri
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
