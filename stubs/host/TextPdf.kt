/* Part of the WebView renderer's stand-in: writes lines of text as a plain PDF (Helvetica). */
package stubs.host

import java.io.ByteArrayOutputStream

object TextPdf {
    fun write(lines: List<String>, width: Int, height: Int): ByteArray {
        val perPage = ((height - 72) / 14).coerceAtLeast(1)
        val pages = lines.ifEmpty { listOf("") }.chunked(perPage)
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        for ((i, page) in pages.withIndex()) {
            val stream = page.withIndex().joinToString("\n", "BT /F1 11 Tf\n", "\nET") { (n, line) ->
                "1 0 0 1 36 ${height - 48 - 14 * n} Tm (${escape(line)}) Tj"
            }
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
            objects += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
        }
        val out = ByteArrayOutputStream()
        out.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { i, body ->
            out.size().also { out.write("${i + 1} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1)) }
        }
        val xref = out.size()
        out.write(("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n" +
            offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        return out.toByteArray()
    }

    /**
     * Characters outside printable ASCII become "?" here, whereas a real WebView prints the
     * rendered page with its own fonts, so this output keeps only plain text, never layout or
     * non-ASCII glyphs.
     */
    private fun escape(line: String) = line.map { c ->
        when { c == '(' || c == ')' || c == '\\' -> "\\$c"; c.code in 32..126 -> "$c"; else -> "?" }
    }.joinToString("")
}
