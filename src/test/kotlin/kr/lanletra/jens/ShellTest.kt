/*
 * Checks MainActivity's shell around the page. Covers the start URL built from intent extras, the
 * bridge script placed first in today.html, the saved theme and the window insets. Also covers
 * host.hello and its stat fence, engine operations and error codes, the theme operation, the back
 * button, the licenses reader, the simple host operations, and hello's answer when the engine
 * cannot start. Every call goes through App.ask, which posts a JSON line and waits for the reply
 * with the same id.
 */
package kr.lanletra.jens

import android.content.Intent
import android.graphics.Color
import android.graphics.Insets
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowInsets
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private fun error(reply: JSONObject) = reply.getJSONObject("error")

    @Test fun opensTodayWithTheBridgeFirstTheSavedThemeAndInsetsPadding() {
        // The theme is saved before the activity starts, so the first paint already uses the light
        // colour.
        RuntimeEnvironment.getApplication().getSharedPreferences("jens", 0).edit().putString("theme", "light").commit()
        val a = App(Intent().putExtra("day", "2026-12-17").putExtra("auto", "make"))
        // The day and auto extras go into today.html's query, in that order.
        assertEquals("https://app.jens.example/today.html?day=2026-12-17&auto=make", shadowOf(a.web).lastLoadedUrl)
        val html = a.get("https://app.jens.example/today.html")!!.data.readBytes().decodeToString()
        // The bridge script must come before everything else in the head, including the charset
        // meta.
        assertTrue(html, html.contains("<head><script src=\"/shell/android.js\"></script>\n<meta charset"))
        assertEquals(Color.parseColor("#F3F3F3"), shadowOf(a.web).backgroundColor)
        val frame = a.web.parent as View
        assertEquals(Color.parseColor("#F3F3F3"), (frame.background as ColorDrawable).color)
        // System-bar insets become the frame's padding, so the page is not drawn under the bars.
        frame.dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build())
        assertEquals(listOf(0, 24, 0, 48), listOf(frame.paddingLeft, frame.paddingTop, frame.paddingRight, frame.paddingBottom))
    }

    @Test fun helloJoinsTheEngineAndTheShellAndFencesStatToTheRoots() {
        val a = App()
        val hello = a.ask("""{"id":"h","op":"host.hello"}""")
        val engine = hello.getJSONObject("engine")
        assertEquals(engine.getString("data"), hello.getString("data"))
        assertEquals("안드로이드 판 · 편집 없음", engine.getString("edition"))
        assertEquals("pdfjs", hello.getJSONObject("features").getString("pdf"))
        val data = File(engine.getString("data"))
        File(data, "a.txt").writeText("abc")
        // A sibling folder whose name begins with the data root's path checks that stat does not
        // treat a shared prefix as being inside the root.
        File(data.path + "2").apply { mkdirs() }.resolve("b.txt").writeText("b")
        val paths = listOf("${data}/a.txt", "${data}2/b.txt", "${data}/../../root/outlets.json", "/etc/hostname", "")
        val stats = a.ask(JSONObject().put("id", "s").put("op", "host.stat").put("paths", org.json.JSONArray(paths)).toString())
            .getJSONArray("stats")
        assertEquals(3, stats.getJSONObject(0).getLong("size"))
        // Only the file inside the root exists; the sibling folder, a ".." escape, an outside path
        // and an empty path all report false.
        assertEquals(listOf(true, false, false, false, false), (0 until 5).map { stats.getJSONObject(it).getBoolean("exists") })
    }

    @Test fun engineOpsReachTheEngineAndErrorsCarryTheirCodesAndTexts() {
        val a = App()
        val gaps = a.ask("""{"id":"g","op":"gaps","day":"${App.today}"}""").getJSONArray("gaps")
        assertEquals("morning", gaps.getJSONObject(0).getString("outlet"))
        // The page has one relative and one absolute link, both dated today.
        val page = """<a href="/a/1.html">One</a> ${App.today} <a href="https://x.example/2">Two</a> ${App.today}"""
        val result = a.ask(JSONObject().put("id", "l").put("op", "listing").put("day", App.today)
            .put("outlet", "morning").put("page", 1).put("html", page).toString()).getJSONObject("result")
        // Both links count as found and as new.
        assertEquals(listOf(2, 2), listOf(result.getInt("found"), result.getInt("new")))
        // After the listing is stored, gaps lists one outlet.
        assertEquals(1, a.ask("""{"id":"g2","op":"gaps","day":"${App.today}"}""").getJSONArray("gaps").length())
        val empty = a.ask("""{"id":"e","op":"listing","day":"${App.today}","outlet":"evening","html":"<p>none</p>"}""")
        // A page without links still gets a result; the problem is reported inside it, not as a
        // reply error.
        assertTrue(empty.getJSONObject("result").has("error"))
        assertEquals("unknown-op", error(a.ask("""{"id":"u","op":"teleport"}""")).getString("code"))
        val host = error(a.ask("""{"id":"v","op":"host.teleport"}"""))
        assertEquals("unknown-op", host.getString("code"))
        // For a host operation, the message ends with the unknown op's name.
        assertTrue(host.getString("무엇이").endsWith("host.teleport"))
    }

    @Test fun themeIsStoredAndPaintedAndAnythingElseRefused() {
        val a = App()
        assertEquals("light", a.ask("""{"id":"1","op":"host.theme","theme":"light"}""").getString("theme"))
        // The repaint comes asynchronously, so the test waits until the frame's colour changes.
        App.await { if ((a.web.parent as View).background.let { (it as ColorDrawable).color } == Color.parseColor("#F3F3F3")) true else null }
        assertEquals("light", a.app.getSharedPreferences("jens", 0).getString("theme", ""))
        assertEquals("bad-theme", error(a.ask("""{"id":"2","op":"host.theme","theme":"blue"}""")).getString("code"))
        // A refused theme leaves the stored one as it was.
        assertEquals("light", a.app.getSharedPreferences("jens", 0).getString("theme", ""))
    }

    @Test fun backLeavesFullscreenFirstThenSendsTheTaskBack() {
        val a = App()
        a.ask("""{"id":"1","op":"host.fullscreen","on":true}""")
        @Suppress("DEPRECATION") a.activity.onBackPressed()
        // The first back only leaves fullscreen and sends the page a host.full_exit event.
        App.await { a.lines().firstOrNull { it.optString("event") == "host.full_exit" } }
        assertFalse(shadowOf(a.activity).isTaskMovedToBack)
        @Suppress("DEPRECATION") a.activity.onBackPressed()
        // With fullscreen already off, back moves the task to the back.
        assertTrue(shadowOf(a.activity).isTaskMovedToBack)
    }

    @Test fun licensesListAFolderShowAFileAndRefuseLeavingTheFolder() {
        val a = App()
        assertTrue(a.ask("""{"id":"1","op":"host.licenses"}""").getString("text").contains("third-party/pdfjs.txt"))
        // A folder path answers with a list of files instead of text.
        assertEquals("third-party/androidx-core.txt", a.ask("""{"id":"2","op":"host.licenses","path":"third-party"}""")
            .getJSONArray("files").getString(0))
        // A leading slash is accepted and names the same file as a relative path.
        assertTrue(a.ask("""{"id":"3","op":"host.licenses","path":"/third-party/pdfjs.txt"}""").getString("text").contains("Apache"))
        // Paths with a ".." that leaves the folder, and paths with an empty segment, are refused
        // as bad-path.
        for (path in listOf("../flow.html", "third-party/../../flow.html", "a//b"))
            assertEquals(path, "bad-path", error(a.ask(JSONObject().put("id", path).put("op", "host.licenses").put("path", path).toString())).getString("code"))
        // A path that stays inside the folder but names no file answers no-licenses.
        assertEquals("no-licenses", error(a.ask("""{"id":"4","op":"host.licenses","path":"none.txt"}""")).getString("code"))
    }

    @Test fun flowInfoAndTheSimpleOps() {
        val a = App()
        assertTrue(a.ask("""{"id":"1","op":"host.flow"}""").getString("html").contains("<ol>"))
        // built is a date in ISO form.
        assertTrue(a.ask("""{"id":"2","op":"host.info"}""").getString("built").matches(Regex("""\d{4}-\d{2}-\d{2}""")))
        assertEquals("unsupported", error(a.ask("""{"id":"3","op":"host.pick_home"}""")).getString("code"))
        // These three operations answer ok with no other fields checked.
        for (op in listOf("host.day", "host.rail", "host.go")) assertTrue(a.ask("""{"id":"$op","op":"$op"}""").getBoolean("ok"))
    }

    @Test fun helloAnswersTheEngineStartErrorWhenTheEngineCannotStart() {
        // A stamp that can't be read stops EngineRoot before Python starts.
        File(RuntimeEnvironment.getApplication().filesDir, "root/.installed").mkdirs()
        // hello still answers, carrying the engine's failure inside its engine object.
        val engine = App().ask("""{"id":"1","op":"host.hello"}""").getJSONObject("engine")
        assertFalse(engine.getBoolean("ok"))
        assertEquals("engine-start", error(engine).getString("code"))
        // The reason names the stamp file that could not be read.
        assertTrue(error(engine).getString("왜").contains(".installed"))
    }
}
