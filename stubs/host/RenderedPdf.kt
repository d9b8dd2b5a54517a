/*
 * Stand-in for PdfRenderer's native PDF library (pdfium), which can't load here: a Robolectric
 * shadow of its PdfProcessor, used by the start command and the tests, not compiled into the app.
 * It reads the page count and each page's MediaBox from the file; render leaves the bitmap as it
 * is (white, as pageImage erases it).
 */
package stubs.host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class RenderedPdf {
    private var sizes: List<Pair<Int, Int>> = emptyList()

    @Implementation fun __constructor__() {}

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val channel = FileInputStream(input.fileDescriptor).channel
        val bytes = ByteBuffer.allocate(channel.size().toInt()).also { channel.read(it, 0) }.array()
        val text = String(bytes, Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        val fallback = MEDIA_BOX.find(text)
        sizes = Regex("""obj\b(.*?)endobj""", RegexOption.DOT_MATCHES_ALL).findAll(text)
            .map { it.groupValues[1] }.filter { PAGE.containsMatchIn(it) }
            .map { body ->
                val box = (MEDIA_BOX.find(body) ?: fallback)?.groupValues?.drop(1)?.map { it.toDouble() }
                if (box == null) 612 to 792 else (box[2] - box[0]).toInt() to (box[3] - box[1]).toInt()
            }.toList()
    }

    @Implementation fun getNumPages(): Int = sizes.size
    @Implementation fun getPageWidth(page: Int): Int = sizes[page].first
    @Implementation fun getPageHeight(page: Int): Int = sizes[page].second
    @Implementation fun retainPage(page: Int) {}
    @Implementation fun releasePage(page: Int) {}
    @Implementation fun ensurePdfDestroyed() {}

    @Implementation
    fun renderPage(page: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrinting: Boolean) {}

    private companion object {
        val PAGE = Regex("""/Type\s*/Page(?![a-zA-Z])""")
        val NUM = """\s*(-?[\d.]+)"""
        val MEDIA_BOX = Regex("""/MediaBox\s*\[$NUM$NUM$NUM$NUM\s*]""")
    }
}
