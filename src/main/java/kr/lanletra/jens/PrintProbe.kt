/*
 * Loads scrap.html from the given folder into a WebView that becomes the activity's content. Once
 * the page finishes loading, it prints the page through PdfPrinter to a JIS B4 PDF named
 * android.pdf in the same folder. Load time and total time are both measured from one start stamp
 * taken before the load is set up, so the total includes the load. The outcome line goes to the
 * log and to the report callback.
 */
package kr.lanletra.jens

import android.app.Activity
import android.print.PdfPrinter
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.File

/**
 * Android 인쇄 경로 탐침.
 *
 * 폴더의 scrap.html을 WebView에 올리고, WebView.createPrintDocumentAdapter로
 * B4 PDF(android.pdf)를 내기까지 읽기 시간과 전체 시간을 잰다.
 */
object PrintProbe {

    fun run(activity: Activity, folder: File, report: (String) -> Unit) {
        val html = File(folder, "scrap.html")
        val pdf = File(folder, "android.pdf")

        val web = WebView(activity)
        web.settings.javaScriptEnabled = false
        // File access is needed because the page is loaded from a file URI built from the folder
        // path.
        web.settings.allowFileAccess = true
        activity.setContentView(web)

        val t0 = System.currentTimeMillis()
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Taken when loading ends and before printing starts, so it measures the load
                // alone.
                val loaded = System.currentTimeMillis() - t0
                val attrs = PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.JIS_B4)
                    .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build()

                val adapter: PrintDocumentAdapter =
                    view.createPrintDocumentAdapter("scrap")

                PdfPrinter.print(adapter, attrs, pdf) { error ->
                    val total = System.currentTimeMillis() - t0
                    // Both times subtract the same t0, so loaded 300 and total 1200 mean the print
                    // itself took about 900 ms. A null error means success, and the PDF size is
                    // read only then.
                    val line = if (error == null)
                        "PRINT 끝 ${pdf.length()}바이트 · 읽기 ${loaded}ms · 모두 ${total}ms"
                    else
                        "PRINT 실패 $error"
                    Log.i("JENS", line)
                    report(line)
                }
            }
        }
        web.loadUrl(html.toURI().toString())
    }
}
