/*
 * Stand-in for the engine's Python module probe (diagnostics; not to be had here): summaries and
 * timings of the engine's listing read over files that it is pointed at, and a print through the
 * printer that it is handed.
 */
package pyengine

import kr.lanletra.jens.Printer
import java.io.File

class Probe(private val os: Os) {
    fun run(home: String): String {
        val files = File(home).walk().filter { it.isFile }.toList()
        return "run $home: 파일 ${files.size}개 · ${files.sumOf { it.length() }}바이트"
    }

    fun measure(home: String, name: String): String = timed("measure $name", listOf(File(home, name)))

    fun measure_captures(home: String, capture: String): String =
        timed("captures $capture", File(home, capture).walk().filter { it.isFile && it.extension == "html" }.sorted().toList())

    fun soak(home: String, report: String, wait: Int): String {
        val pages = File(home).walk().filter { it.isFile && it.extension == "html" }.sorted().toList()
        val lines = (1..wait).map { timed("soak $it/$wait", pages) }
        val written = File(home, report).apply { parentFile?.mkdirs(); writeText(lines.joinToString("\n", postfix = "\n")) }
        return "${lines.last()} · 보고 ${written.path}"
    }

    fun print_via_python(printer: Printer, day: String): String =
        printer.print("$day/scrap.html", "$day/python.pdf") ?: "끝 ${File(day, "python.pdf").length()}바이트"

    /** Reads each page as a listing: pages, articles found and the time taken. */
    private fun timed(label: String, pages: List<File>): String {
        val t0 = System.nanoTime()
        val found = pages.sumOf { Listing(it.readText(), it.toURI().toString()).items.size }
        return "$label: 쪽 ${pages.size}개 · 기사 ${found}건 · ${(System.nanoTime() - t0) / 1_000_000}ms"
    }
}
