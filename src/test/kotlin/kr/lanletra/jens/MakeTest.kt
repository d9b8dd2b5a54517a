/*
 * Exercises the make pipeline end to end through the App harness: a JSON line is posted to the
 * page bridge, and the test awaits the reply and the event lines that carry the same id. It checks
 * the keep-screen-on flag, the day's PDF, the consent dialog on a metered network and the reading
 * of listing pages. It also covers Printer's retries when the renderer dies, EngineJobs' joining
 * of output chunks and EngineService's message order. Tests that start the live engine finish with
 * leaves(), which waits until the process with App.PID is killed, so no engine work runs into the
 * next test.
 */
package kr.lanletra.jens

import android.app.AlertDialog
import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedSystemClock
import org.robolectric.shadows.ShadowProcess
import start.Host
import stubs.host.RenderedWebView
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MakeTest {
    /**
     * The current date, so the listing pages built by sites() count as today's and a make for it
     * is not refused as a past day.
     */
    private val day = App.today
    /**
     * The screen counts as on only while FLAG_KEEP_SCREEN_ON is set on the activity's window.
     */
    private fun screenOn(a: App) = a.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /** Listing pages for the stand-in feed server: morning has two pages, evening none. */
    private fun sites(): File = File(RuntimeEnvironment.getApplication().cacheDir, "sites").also {
        // Only morning.jens.example gets a folder, so the evening outlet finds no listing page.
        val list = File(it, "morning.jens.example/list/$day").apply { mkdirs() }
        // The rel="next" link leads from page 1 to page 2.
        File(list, "1.html").writeText("""<a href="/a/1">One</a> $day <a href="/a/2">Two</a> $day <a rel="next" href="2.html">다음</a>""")
        // The link dated 2000-01-01 is older than the asked day.
        File(list, "2.html").writeText("""<a href="/a/3">Three</a> $day <a href="/a/0">Old</a> 2000-01-01""")
    }

    @Test fun makeRunsInTheServiceKeepsTheScreenOnAndPrintsTheDaysPdf() = App.serving(sites()) {
        val a = App()
        a.post("""{"id":"m","op":"make","day":"$day"}""")
        // The flag is checked right after posting, before any reply, so it must be set when the
        // make starts rather than when it ends.
        assertTrue(screenOn(a))
        val reply = a.reply("m")
        assertEquals(0, reply.getInt("exit"))
        val lines = a.events("m").map { it.getString("line") }
        // The joined lines go into the failure message, so a mismatch shows every line that
        // arrived.
        assertTrue(lines.toString(), lines.contains("· 제주 아침: 새 기사 2건") && lines.contains("· 한라 저녁: 이 쪽에서 기사 목록을 찾지 못했습니다"))
        val pdf = File(reply.getJSONObject("result").getString("pdf"))
        // Checks the file's header bytes, then a PDF text-show operator carrying the first
        // article's title and date.
        assertEquals("%PDF-", pdf.readText().take(5))
        assertTrue(pdf.readText().contains("(One $day) Tj"))
        // The flag is cleared after the reply, so the test waits for it instead of asserting at
        // once.
        App.await<Boolean> { if (!screenOn(a)) true else null }
        leaves()
    }

    /** Waits for the live engine's kill after its last job, so that none of its work outlives the test. */
    private fun leaves() = App.await { if (ShadowProcess.wasKilled(App.PID)) true else null }

    @Test fun theScreenStaysOnWhileAnyMakeRunsAndStopKillsTheJob() {
        val a = App()
        a.post("""{"id":"a","op":"make","day":"$day"}""")
        // A second make for a past day answers with past-day straight away while job a is still
        // running.
        a.post("""{"id":"b","op":"make","day":"2000-01-01"}""")
        assertEquals("past-day", a.reply("b").getJSONObject("error").getString("code"))
        // The screen stays on, because job a is still running after b has ended.
        assertTrue(screenOn(a))
        // At least one event from job a must arrive before the stop, so the kill hits a job that
        // is actually running.
        App.await { a.events("a").firstOrNull() }
        // The service instance is kept now, because the next make binds a new one and the old one
        // must later be seen stopping itself.
        val killed = Host.service
        assertTrue(a.ask("""{"id":"s","op":"stop","job":"a"}""").getBoolean("ok"))
        val stopped = a.reply("a")
        // The stop answers ok, while the stopped job's own reply reports failure with the exit
        // value shown.
        assertEquals(listOf(false, -9), listOf(stopped.getBoolean("ok"), stopped.getInt("exit")))
        assertEquals("make-failed", stopped.getJSONObject("error").getString("code"))
        // Stopping an id that has no running job answers no-job.
        assertEquals("no-job", a.ask("""{"id":"t","op":"stop","job":"zz"}""").getJSONObject("error").getString("code"))
        App.await { if (!screenOn(a)) true else null }
        // The killed engine's thread runs on unheard; the next make waits until it has stopped itself.
        App.await { if (shadowOf(killed).isStoppedBySelf) true else null }
        // The kill record from the stop is cleared, so that leaves() at the end waits for the new
        // engine's kill and not for the old one.
        ShadowProcess.clearKilledProcesses()
        val next = a.ask("""{"id":"c","op":"make","day":"$day"}""")
        assertEquals("%PDF-", File(next.getJSONObject("result").getString("pdf")).readText().take(5))
        leaves()
    }

    @Test fun onMobileDataAMakeWaitsForConsent() {
        // A metered network makes each make ask for consent before it runs.
        val a = App(metered = true)
        fun dialog(id: String): AlertDialog {
            a.post("""{"id":"$id","op":"make","day":"2000-01-01"}""")
            // Posting the make and then waiting until an AlertDialog is showing means the dialog
            // comes from that make.
            return App.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        }
        fun tap(d: AlertDialog, which: Int) = d.getButton(which).performClick()
        val first = dialog("go")
        // The buttons are, in order: positive to fetch once, neutral to always fetch, negative to
        // refuse.
        assertEquals(listOf("받기", "늘 받기", "받지 않기"), listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
            AlertDialog.BUTTON_NEGATIVE).map { first.getButton(it).text.toString() })
        tap(first, AlertDialog.BUTTON_POSITIVE)
        // After consent the make goes on to the engine, which refuses the past day, so the
        // past-day code proves the job ran.
        assertEquals("past-day", a.reply("go").getJSONObject("error").getString("code"))
        for ((id, answer) in listOf("no" to { d: AlertDialog -> tap(d, AlertDialog.BUTTON_NEGATIVE) }, "cancel" to { d: AlertDialog -> d.cancel() })) {
            answer(dialog(id))
            val stopped = a.reply(id)
            // Refusing and cancelling the dialog both end the make with exit 2 and level 2,
            // without starting the engine and without turning the screen on.
            assertEquals(listOf(2, 2), listOf(stopped.getInt("exit"), stopped.getInt("level")))
            assertEquals("만들지 않았습니다", stopped.getJSONObject("result").getJSONObject("stopped").getString("무엇이"))
            assertFalse(screenOn(a))
        }
        tap(dialog("always"), AlertDialog.BUTTON_NEUTRAL)
        a.reply("always")
        // The always answer is stored in the jens preferences under WebHost.DATA_OK.
        assertTrue(a.app.getSharedPreferences("jens", 0).getBoolean(WebHost.DATA_OK, false))
        // The earlier dialog is dismissed, so the check below would see a new dialog if one were
        // shown.
        ShadowDialog.getLatestDialog().dismiss()
        a.post("""{"id":"later","op":"make","day":"2000-01-01"}""")
        a.reply("later")
        // With DATA_OK stored, a later make on the same metered network shows no dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun readListsReadsEachOutletsPagesAndReportsWhatTheEngineCounted() = App.serving(sites()) {
        val a = App()
        // hello is asked first, as the page does before it calls other host operations.
        a.ask("""{"id":"h","op":"host.hello"}""")
        val reply = a.ask("""{"id":"r","op":"host.read_lists","day":"$day"}""")
        val results = reply.getJSONArray("results")
        // Morning reads two pages with three links dated today; the link dated 2000-01-01 is not
        // counted as new. Evening finds no page, so it reports 0 new and 0 pages.
        assertEquals("새 3건 · 2쪽", results.getJSONObject(0).getString("text"))
        assertEquals("새 0건 · 0쪽", results.getJSONObject(1).getString("text"))
        // Evening's failed page is reported under problems and does not fail the whole reply.
        assertTrue(reply.getJSONArray("problems").getString(0).startsWith("한라 저녁 1쪽을 엔진이 읽지 못했습니다."))
        // Read events name the outlet and page in the order they were read: both morning pages,
        // then evening's single attempt.
        val reads = a.events("r").mapNotNull { it.optJSONObject("read") }.map { it.getString("name") + it.getInt("page") }
        assertEquals(listOf("제주 아침1", "제주 아침2", "한라 저녁1"), reads)
        // Page 2 alone has 2 links, only one of them new, and the oldest is dated 2000-01-01.
        assertTrue(a.events("r").any { it.optString("line") == "제주 아침 2쪽: 2건 · 새 1건 · 가장 오래된 2000-01-01" })
    }

    @Test fun printerTriesAgainOnlyWhenTheRendererDies() {
        App.fresh()
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.filesDir, "day").apply { mkdirs() }
        File(dir, "scrap.html").writeText("<p>x</p>")
        var result: String? = null
        // print blocks, so it runs on its own thread while this thread drives the main looper,
        // where the WebView work happens.
        val printing = thread { result = Printer(app, dir).print("$dir/scrap.html", "$dir/x.pdf") }
        // One main-looper task at a time, so the renderer dies before the page can print.
        var gone = 0
        val main = shadowOf(Looper.getMainLooper())
        while (printing.isAlive) {
            // When the looper is idle, the test sleeps briefly instead of spinning, until the
            // printing thread has queued more work.
            if (main.isIdle) Thread.sleep(5) else main.runOneTask()
            // Only views loaded since the last pass are taken, and each is killed exactly once by
            // calling onRenderProcessGone with a crash detail.
            for (view in synchronized(RenderedWebView.loaded) { RenderedWebView.loaded.drop(gone) }) {
                gone++
                shadowOf(view).webViewClient.onRenderProcessGone(view, object : RenderProcessGoneDetail() {
                    override fun didCrash() = true
                    override fun rendererPriorityAtExit() = 0
                })
            }
        }
        // The page was loaded three times, and each renderer died before print gave up with the
        // GONE result.
        assertEquals(3, gone)
        assertEquals("${Printer.GONE}(멈춤)", result)
        // A relative path is answered with a different message, not the renderer-gone result.
        assertEquals("쪽 HTML 자리가 없습니다", Printer(app, dir).print("scrap.html", "x.pdf"))
    }

    @Test fun engineJobsJoinsChunksIntoLinesAndKeepsTheFirstExit() {
        val app = RuntimeEnvironment.getApplication()
        // The fake service answers every message on its replyTo: a what 2 with arg1 77, three text
        // chunks as what 3, then two what 4 messages with arg1 0 and then 5.
        val fake = Messenger(Handler(Looper.getMainLooper()) { m ->
            val to = m.replyTo
            fun out(text: String) = to.send(Message.obtain(null, 3).apply { data = Bundle().apply { putString("text", text) } })
            to.send(Message.obtain(null, 2, 77, 0))
            out("ab"); out("c\r\nd"); out("e\nf")
            to.send(Message.obtain(null, 4, 0, 0)); to.send(Message.obtain(null, 4, 5, 0))
            true
        })
        // Binding EngineService now yields the fake's binder, so EngineJobs talks to the fake.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EngineService::class.java), fake.binder)
        val job = EngineJobs(app).start("{}")
        App.await { job.exitCode() }
        // Chunk borders are not line borders: "ab" and "c" join, both CRLF and LF end a line, and
        // the trailing "f" with no newline still comes out as a line; after that, readLine returns
        // null.
        assertEquals(listOf("abc", "de", "f", null), List(4) { job.readLine() })
        // The second exit, with value 5, is ignored, and the first one, 0, is kept.
        assertEquals(0, job.waitExit())
    }

    /**
     * ServicePause stands in for SystemClock.sleep, so the service's 300 ms pause after its last
     * job takes real time and can run a hook.
     */
    @Test @Config(shadows = [ServicePause::class])
    fun engineServiceAnswersPidOutputExitInOrderAndLeavesAfterTheLastJob() {
        App.fresh()
        ShadowProcess.setPid(App.PID)
        ShadowProcess.clearKilledProcesses()
        val service = Robolectric.buildService(EngineService::class.java).create().get()
        val got = LinkedBlockingQueue<Message>()
        // Replies go to their own HandlerThread, because this thread blocks in poll and a
        // main-looper handler would never run.
        val reply = Messenger(Handler(HandlerThread("replies").apply { start() }.looper) { got.put(Message.obtain(it)); true })
        val to = Messenger(service.onBind(null))
        fun start(job: String) = to.send(Message.obtain(null, EngineService.MSG_START).apply {
            data = Bundle().apply { putString("spec", """{"day":"$job"}""") }; replyTo = reply })
        // Today's job reads its lists through the main looper, so it cannot end while this test only waits for replies.
        for (job in listOf("2000-01-01", day)) start(job)
        // All three replies belong to the past-day job: today's job needs the main looper, which
        // nothing runs while this thread polls.
        val three = List(3) { got.poll(30, TimeUnit.SECONDS)!! }
        assertEquals(listOf(EngineService.MSG_PID, EngineService.MSG_OUT, EngineService.MSG_EXIT), three.map { it.what })
        assertTrue(three[1].data.getString("text")!!.startsWith("✕ 지난 날"))
        // A past-day refusal exits with 2.
        assertEquals(2, three[2].arg1)
        // The service must not kill its process while today's job is still pending.
        assertFalse(ShadowProcess.wasKilled(App.PID))
        // The next job is posted from inside the service's pause after its last job, as a late
        // start would arrive.
        ServicePause.during = { start("2000-01-01") }
        // App.await runs the main looper, so today's job can read its lists; messages are
        // collected until an exit arrives.
        val second = mutableListOf(App.await { got.poll() })
        while (second.last().what != EngineService.MSG_EXIT) second += App.await { got.poll() }
        assertEquals(listOf(EngineService.MSG_PID, EngineService.MSG_OUT), second.take(2).map { it.what })
        assertEquals(0, second.last().arg1)
        // A job that came in during the pause after the last one runs before the service leaves.
        assertEquals(EngineService.MSG_PID, got.poll(30, TimeUnit.SECONDS)!!.what)
        assertFalse(ShadowProcess.wasKilled(App.PID))
        assertEquals(listOf(EngineService.MSG_OUT, EngineService.MSG_EXIT), List(2) { got.poll(30, TimeUnit.SECONDS)!!.what })
        leaves()
    }
}

/** SystemClock whose sleep of EngineService's 300 ms pause takes real time, as on a device, and first runs during. */
@Implements(SystemClock::class)
class ServicePause : ShadowPausedSystemClock() {
    /**
     * The hook and the clock are static, because Robolectric calls the shadow method statically.
     */
    companion object {
        @Volatile var during: (() -> Unit)? = null
        @JvmStatic @Implementation(methodName = "sleep") fun pause(ms: Long) {
            // The hook is cleared before it is invoked, so it fires at most once; only a 300 ms
            // sleep runs it and waits in real time.
            if (ms == 300L) { during?.also { during = null }?.invoke(); Thread.sleep(ms) }
            // Every sleep also moves the paused clock forward by the same amount, so looper time
            // keeps up.
            advanceBy(Duration.ofMillis(ms))
        }
    }
}
