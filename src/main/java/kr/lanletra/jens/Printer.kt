/*
 * Renders a local HTML page to a JIS B4 PDF with an off-screen WebView and blocks the calling
 * thread until there is an outcome. print repeats once; once posts all WebView work to the main
 * looper and waits on a latch. Pages and fonts are served from disk through a made-up host.
 * Printing starts only after the page loads and document.fonts.ready resolves through the
 * JensPrint bridge. Every path ends in finish, which keeps the first outcome, destroys the WebView
 * and releases the latch; null means success.
 */
package kr.lanletra.jens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.print.PdfPrinter
import android.print.PrintAttributes
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class Printer(private val context: Context, private val fonts: File) {

    companion object {
        const val GONE = "WebView 그리기 프로세스가 끝났습니다"
        /**
         * Requests to this host are answered from local files, and all other requests load
         * normally.
         */
        const val HOST = "print.jens.example"
        const val PAGE_WAIT_MS = 120_000L
    }

    /**
     * Posted work runs on the main thread. print must therefore not be called on the main thread,
     * because once blocks there on the latch and the posted work could never run.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Compares canonical paths, so segments like .. are resolved first. For base /data/f and file
     * /data/f2/x, the prefix /data/f/ does not match and the result is false. A path that cannot
     * be resolved counts as outside.
     */
    private fun isInside(base: File, file: File): Boolean = try {
        val b = base.canonicalFile.path
        val f = file.canonicalFile.path
        f == b || f.startsWith(if (b.endsWith(File.separator)) b else b + File.separator)
    } catch (e: java.io.IOException) {
        false
    }

    /** 그리기 프로세스가 끝나 실패하면 세 번까지 다시 찍고, 다른 실패는 바로 돌려준다. */
    fun print(htmlPath: String, pdfPath: String): String? {
        var last: String? = null
        // If attempt 1 ends with a GONE message and attempt 2 returns null, print returns null.
        // Three GONE failures return the third message. The two-minute page timeout also starts
        // with GONE, so it is retried too.
        for (attempt in 1..3) {
            last = once(htmlPath, pdfPath)
            if (last == null) return null
            Log.w("JENS", "인쇄 ${attempt} 번째 실패: $last")
            if (!last.startsWith(GONE)) return last
        }
        return last
    }

    private fun once(htmlPath: String, pdfPath: String): String? {
        val html = File(htmlPath)
        // Files for the page are served only from this folder, so a page path without a parent
        // cannot be printed.
        val root = html.parentFile ?: return "쪽 HTML 자리가 없습니다"
        val latch = CountDownLatch(1)
        // Preset so that a caller whose latch wait runs out gets this message.
        var result: String? = "5분 안에 찍지 못했습니다"

        ui.post {
            val web = WebView(context)
            web.settings.javaScriptEnabled = true
            // 화면에 붙지 않은 WebView에 정해진 크기를 준다.
            web.measure(2000, 2800)
            web.layout(0, 0, 2000, 2800)

            // Both flags are read and written only inside blocks posted to the main thread.
            var done = false
            var pageDown = false

            val attrs = PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.JIS_B4)
                .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()

            // 여러 번 불려도 처음 한 번만 결과를 남기고 WebView를 닫는다.
            fun finish(error: String?) {
                if (done) return
                done = true
                result = error
                web.destroy()
                latch.countDown()
            }

            val bridge = object {
                @JavascriptInterface
                fun ready() {
                    Log.d("JENS", "인쇄: 글꼴 준비됨")
                    // JavascriptInterface methods run on a WebView background thread, so printing
                    // is posted back to the main thread. The print completion also re-posts finish
                    // for the same reason.
                    ui.post {
                        val jobAdapter = web.createPrintDocumentAdapter("scrap")
                        PdfPrinter.print(jobAdapter, attrs, File(pdfPath)) { err ->
                            ui.post { finish(err) }
                        }
                    }
                }
            }
            web.addJavascriptInterface(bridge, "JensPrint")

            web.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView, request: WebResourceRequest
                ): WebResourceResponse? {
                    // Returning null lets the WebView fetch the request itself.
                    if (request.url.host != HOST) return null

                    // The URL path /fonts/a.woff2 gives read fonts/a.woff2, which maps to a.woff2
                    // in the fonts folder. Any other path resolves under the page folder.
                    val read = request.url.path?.trimStart('/') ?: ""
                    // fonts/ 아래는 글꼴 폴더에서, 나머지는 쪽 HTML 폴더에서 읽는다.
                    val file = if (read.startsWith("fonts/")) {
                        File(fonts, read.removePrefix("fonts/"))
                    } else {
                        File(root, read)
                    }
                    val base = if (read.startsWith("fonts/")) fonts else root
                    // Missing files and paths that escape their base folder, for example through
                    // ../ segments, both get an empty 404.
                    if (!file.isFile || !isInside(base, file)) {
                        return WebResourceResponse(
                            "text/plain", "utf-8", 404, "Not Found", emptyMap(),
                            ByteArrayInputStream(ByteArray(0))
                        )
                    }
                    // The type comes from the lowercase file extension, and a charset is given
                    // only for text types.
                    val kind = WebHost.TYPES[file.extension.lowercase()] ?: "application/octet-stream"
                    return WebResourceResponse(kind, if (kind.startsWith("text/"))
                        "utf-8" else null, FileInputStream(file))
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // Marks the page as loaded, so the two-minute timer does nothing when it
                    // fires.
                    pageDown = true
                    Log.d("JENS", "인쇄: 쪽 읽음 $url")
                    view.evaluateJavascript(
                        "document.fonts.ready.then(() => JensPrint.ready())", null)
                }

                // true를 돌려주어 앱이 함께 죽지 않게 하고, 실패로 끝내 print가 다시 찍게 한다.
                override fun onRenderProcessGone(
                    view: WebView, detail: RenderProcessGoneDetail
                ): Boolean {
                    val reason = if (detail.didCrash()) "멈춤" else "메모리가 모자라 시스템이 끔"
                    // Posted so that finish runs on the main thread like every other path.
                    ui.post { finish("$GONE($reason)") }
                    return true
                }
            }
            // 가짜 호스트 주소로 불러와 shouldInterceptRequest가 파일을 내주게 한다.
            web.loadUrl("https://$HOST/${html.name}")

            // 정해진 시간 안에 쪽을 읽지 못하면 실패로 끝낸다.
            ui.postDelayed({ if (!pageDown) finish("$GONE(2분 안에 쪽을 읽지 못함)") }, PAGE_WAIT_MS)
            // If nothing has finished when the five-minute wait ends, finish with its message so
            // that the WebView is destroyed.
            ui.postDelayed({ finish(result) }, TimeUnit.MINUTES.toMillis(5))
        }

        // The wait matches the inner five-minute timer. If the wait runs out first, result still
        // holds the preset message.
        latch.await(5, TimeUnit.MINUTES)
        return result
    }
}
