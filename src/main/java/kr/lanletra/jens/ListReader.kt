/*
 * Loads one page at a time in a single reused WebView on the main thread and returns its rendered
 * HTML to the thread that called read. The caller blocks on a CountDownLatch while the posted
 * main-thread work runs. The latch is released either by the main-frame error callback or by the
 * outerHTML callback after the page finishes. Reads start at least 1.1 s apart, and waiting is
 * capped at 30 s.
 */
package kr.lanletra.jens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONTokener

/**
 * 시스템 WebView 로 명단 쪽을 읽는 눈.
 *
 * 쪽 사이에 최소 1.1초를 두고, 30초 안에 열리지 않으면 실패로 친다.
 */
class ListReader(private val context: Context) {
    /**
     * Start time of the previous read, used to space reads 1.1 s apart.
     */
    private var last = 0L
    private var web: WebView? = null
    private val ui = Handler(Looper.getMainLooper())

    /** 장 불러오기 — 실패하면 IOException 을, 정상이면 HTML 을 낸다. */
    @Throws(IOException::class, InterruptedException::class)
    fun read(url: String): String {
        // If the previous read began 400 ms ago, wait is 700 and the thread sleeps 700 ms; after
        // 1100 ms or more, wait is not positive and there is no sleep.
        val wait = 1100L - (SystemClock.elapsedRealtime() - last); if (wait > 0) SystemClock.sleep(wait)
        last = SystemClock.elapsedRealtime()
        val latch = CountDownLatch(1); var html: String? = null; var err: String? = null
        // read must run off the main thread: this block runs on the main looper while the caller
        // waits below.
        ui.post {
            val w = web ?: WebView(context).also {
                it.settings.javaScriptEnabled = true     // outerHTML 을 evaluateJavascript 로 읽는다
                it.settings.blockNetworkImage = true     // 그림은 받지 않는다
                it.settings.userAgentString = DESKTOP_UA // 데스크톱 브라우저로 보인다
                web = it
            }
            w.webViewClient = object : WebViewClient() {
                override fun onReceivedError(v: WebView, req: WebResourceRequest, e: WebResourceError) {
                    // Only the first main-frame error counts, so errors on subresources are
                    // ignored and the latch is released once.
                    if (req.isForMainFrame && err == null) { err = "쪽을 열지 못했습니다(${e.description})"; latch.countDown() }
                }
                override fun onPageFinished(v: WebView, url: String) {
                    // Once an error or HTML is recorded, later finish callbacks do nothing.
                    if (err != null || html != null) return
                    v.evaluateJavascript("document.documentElement.outerHTML") { js ->
                        html = try { (JSONTokener(js).nextValue() as? String) ?: "" } catch (_: Exception) { "" }
                        latch.countDown()
                    }
                }
            }
            w.loadUrl(url)
        }
        if (!latch.await(30, TimeUnit.SECONDS)) {
            // The WebView is kept after a timeout and reused by the next read.
            ui.post { web?.stopLoading() }
            throw IOException("30초 안에 쪽이 열리지 않았습니다")
        }
        err?.let { throw IOException(it) }
        return html ?: ""
    }

    companion object {
        /** WebView 가 내세우는 데스크톱 브라우저 이름 */
        const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/133.0.0.0 Safari/537.36 Edg/133.0.0.0"
    }
}
