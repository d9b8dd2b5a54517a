/*
 * Every outcome of the adapter's callbacks goes through the local end helper, so a failed layout,
 * an unopenable file and each way a write can end all reach onFinish and then done. The layout
 * callback opens the output file only after layout succeeds, and the write callback closes it
 * before reporting.
 */
package android.print

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * 인쇄 대화상자 없이 PrintDocumentAdapter 를 PDF 파일로 찍는다.
 * 인쇄 시스템이 하듯 onStart → onLayout → onWrite(모든 쪽) → onFinish 를 차례로 부르고,
 * 끝나면 done(null), 배치나 쓰기가 실패하거나 취소되면 done(까닭)을 부른다.
 */
object PdfPrinter {
    fun print(adapter: PrintDocumentAdapter, attrs: PrintAttributes, file: File, done: (String?) -> Unit) {
        // onFinish runs before done, so the caller is told the result only after the adapter has
        // been finished; a null error means the PDF was written.
        fun end(error: String?) { adapter.onFinish(); done(error) }
        adapter.onStart()
        // Null old attributes mark this as a first layout, and neither CancellationSignal is ever
        // cancelled here, so a cancellation can come only from the adapter itself.
        adapter.onLayout(null, attrs, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                val out = try {
                    // MODE_TRUNCATE drops the bytes of an older, longer file at the same path; if
                    // the open throws, the print ends with the exception text and onWrite is never
                    // called.
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or
                        ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
                } catch (e: Exception) { return end("PDF 파일을 열지 못했습니다: $e") }
                // Every page is requested at once, whatever page count info reports.
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), out, CancellationSignal(),
                    object : PrintDocumentAdapter.WriteResultCallback() {
                        // Each write outcome closes the descriptor before end.
                        override fun onWriteFinished(pages: Array<PageRange>) { out.close(); end(null) }
                        override fun onWriteFailed(error: CharSequence?) { out.close(); end("PDF 쓰기 실패: $error") }
                        override fun onWriteCancelled() { out.close(); end("PDF 쓰기가 취소되었습니다") }
                    })
            }
            override fun onLayoutFailed(error: CharSequence?) = end("쪽 배치 실패: $error")
            override fun onLayoutCancelled() = end("쪽 배치가 취소되었습니다")
        }, Bundle())
    }
}
