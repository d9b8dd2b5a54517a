/*
 * Starts ProbeActivity with probe extras and runs the intents it hands on to EngineService, then
 * checks the results through log lines under the JENS tag, the activity's first TextView and the
 * files that are written. The print probes write PDFs from the activity, from the service and
 * through Python; the engine probes measure, capture, run and soak over the folder they are given.
 */
package kr.lanletra.jens

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A folder with a day's scrap.html and a listing page of two dated links. */
    private val folder = File(app.cacheDir, "probe").apply {
        File(this, "day").mkdirs()
        File(this, "day/scrap.html").writeText("<h1>Scrap</h1><p>probe page</p>")
        // Two links, each followed by a date, make up the page that measure counts.
        File(this, "list.html").writeText("""<a href="a">A</a> 2026-01-02 <a href="b">B</a> 2026-01-01""")
    }

    private fun probe(vararg extras: Pair<String, Any>): TextView {
        App.fresh()
        val intent = Intent(app, ProbeActivity::class.java)
        // Each extra is put by its runtime type, so Int and Boolean values arrive as typed extras
        // and everything else as a string.
        for ((k, v) in extras) when (v) { is Int -> intent.putExtra(k, v); is Boolean -> intent.putExtra(k, v); else -> intent.putExtra(k, v.toString()) }
        val activity = Robolectric.buildActivity(ProbeActivity::class.java, intent).setup().get()
        // Follows first children down from the content view to the first TextView; if there is
        // none, a blank TextView is returned, so a caller's await fails on timeout.
        return activity.findViewById<android.view.ViewGroup>(android.R.id.content).let { root ->
            generateSequence(root.getChildAt(0)) { (it as? android.view.ViewGroup)?.getChildAt(0) }.filterIsInstance<TextView>().firstOrNull()
        } ?: TextView(app)
    }

    /**
     * Waits until a JENS log message with the prefix appears, then returns it.
     */
    private fun logged(prefix: String) = App.await { ShadowLog.getLogsForTag("JENS").map { it.msg }.firstOrNull { it.startsWith(prefix) } }

    @Test fun printProbesWriteTheirPdfsInTheActivityAndInTheService() {
        probe("print" to "${folder}/day")
        assertTrue(logged("PRINT ").startsWith("PRINT 끝"))
        assertEquals("%PDF-", File(folder, "day/android.pdf").readText().take(5))
        // With python set, the probe starts the service with a pyprint extra under the external
        // files folder and ignores home, as the next assertion shows.
        probe("svcprint" to "day", "python" to true, "home" to "ignored")
        val started = shadowOf(app).nextStartedService
        assertEquals(File(app.getExternalFilesDir(null), "day").path, started.getStringExtra("pyprint"))
        val service = Robolectric.buildService(EngineService::class.java).create().get()
        // The extra is pointed at the prepared folder before the service runs it.
        service.onStartCommand(started.putExtra("pyprint", "${folder}/day"), 0, 1)
        assertTrue(logged("PYPRINT").startsWith("PYPRINT 끝"))
        service.onStartCommand(Intent().putExtra("print", "${folder}/day"), 0, 2)
        assertEquals("SVCPRINT 끝", logged("SVCPRINT").substringBefore(" ·"))
        // Both the service's PDF and Python's PDF carry the page text as a PDF text-show operator.
        for (name in listOf("service.pdf", "python.pdf")) assertTrue(File(folder, "day/$name").readText().contains("(probe page) Tj"))
    }

    @Test fun engineProbesMeasureRunAndSoakOverTheFilesTheyAreGiven() {
        val measured = probe("measure" to "list.html", "home" to folder.path)
        // The two dated links in list.html give 1 page and 2 articles.
        assertTrue(App.await { measured.text.toString().takeIf { it.startsWith("measure") } }.startsWith("measure list.html: 쪽 1개 · 기사 2건"))
        val captured = probe("captures" to "day", "home" to folder.path)
        // scrap.html has no links, so the capture counts 0 articles.
        assertTrue(App.await { captured.text.toString().takeIf { it.startsWith("captures") } }.startsWith("captures day: 쪽 1개 · 기사 0건"))
        val run = probe()
        // With no extras the probe runs, and it finds no files.
        assertTrue(App.await { run.text.toString().takeIf { it.startsWith("run") } }.endsWith("파일 0개 · 0바이트"))
        probe("soak" to "soak.txt", "home" to folder.path, "wait" to 2)
        val started = shadowOf(app).nextStartedService
        // The soak probe does not run in the activity; it hands home, file name and wait on to the
        // service intent.
        assertEquals(listOf(folder.path, "soak.txt", 2), listOf(started.getStringExtra("home"), started.getStringExtra("soak"), started.getIntExtra("wait", 0)))
        val soak = Robolectric.buildService(EngineService::class.java).create().get().apply { onStartCommand(started, 0, 1) }
        assertTrue(logged("SOAK 끝").endsWith("보고 ${folder}/soak.txt"))
        assertEquals(2, File(folder, "soak.txt").readLines().size)
        // Waits until the soak service stops itself, so its work does not outlive the test.
        App.await { if (shadowOf(soak).isStoppedBySelf) true else null }
    }
}
