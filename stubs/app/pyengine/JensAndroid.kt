/*
 * Stand-in for the engine's Python module jens_android (not in this repository and not to be
 * had): the server that answers the page's engine requests (gaps, listing, make, stop), hello,
 * and run_job, which EngineService runs to make a day's scrap.html and its PDF. Its settings come
 * from os.environ, which EngineRoot fills.
 */
package pyengine

import kr.lanletra.jens.Engine
import kr.lanletra.jens.EngineJobs
import kr.lanletra.jens.EngineService
import kr.lanletra.jens.ListReader
import kr.lanletra.jens.Printer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class JensAndroid(private val os: Os) {
    private val env get() = os.environ
    private val home get() = File(env.getValue("JEJUSCRAP_HOME"))
    private val data get() = File(home, "data")
    private val scrap get() = File(home, "scrap")

    fun start(channel: Engine.Channel, jobs: EngineJobs) = Server(channel, jobs)

    fun hello(server: Server): String {
        data.mkdirs(); scrap.mkdirs()
        return JSONObject().put("ok", true).put("data", data.path).put("scrap", scrap.path)
            .put("edition", env["JENS_EDITION"]).put("editable", env["JENS_EDITABLE"] == "1")
            .put("device", env["JENS_DEVICE_NAME"]).toString()
    }

    /** The outlets from the list that EngineRoot unpacks: {name, outlet, browse, first_page}. */
    private fun outlets(day: String): List<JSONObject> {
        val list = JSONArray(File(env.getValue("JEJUSCRAP_ROOT"), "outlets.json").readText())
        return (0 until list.length()).map { i ->
            list.getJSONObject(i).let { JSONObject(it.toString()).put("browse", it.getString("browse").replace("{day}", day)) }
        }
    }

    /** Null when the day may be made; else why not. */
    private fun refused(day: String): String? = try {
        if (LocalDate.parse(day) < LocalDate.now() && env["JENS_ALLOW_PAST"] != "1") "지난 날($day)은 만들지 않습니다" else null
    } catch (e: Exception) { "날짜가 틀렸습니다: $day" }

    /** Reads one listing page and keeps its new articles of the day; the listing op's result. */
    private fun listing(day: String, outlet: JSONObject, page: Int, html: String): JSONObject {
        val read = Listing(html, outlet.getString("browse"))
        if (read.items.isEmpty()) return JSONObject().put("error", "이 쪽에서 기사 목록을 찾지 못했습니다")
        val file = File(data, "$day/${outlet.getString("outlet")}.json")
        val kept = Listing.kept(data, day, outlet.getString("outlet")) ?: JSONArray()
        val urls = (0 until kept.length()).map { kept.getJSONObject(it).getString("url") }.toSet()
        val fresh = read.items.filter { it.getString("date") == day && it.getString("url") !in urls }
        fresh.forEach { kept.put(it) }
        file.parentFile.mkdirs(); file.writeText(kept.toString())
        val older = read.oldest!! < day
        val capped = !older && read.next != null && page - outlet.optInt("first_page", 1) + 1 >= MAX_PAGES
        return JSONObject().put("found", read.items.size).put("new", fresh.size).put("oldest", read.oldest)
            .put("next", if (older || capped) JSONObject.NULL else read.next ?: JSONObject.NULL).put("capped", capped)
    }

    inner class Server(private val channel: Engine.Channel, private val jobs: EngineJobs) {
        private val running = ConcurrentHashMap<String, EngineJobs.Handle>()

        private fun send(message: JSONObject) { channel.write(message.toString() + "\n") }

        private fun fail(id: String, code: String, what: String, why: String, how: String) = send(
            JSONObject().put("id", id).put("ok", false).put("error", JSONObject().put("code", code)
                .put("무엇이", what).put("왜", why).put("어떻게", how)))

        fun handle(line: String) {
            val request = JSONObject(line)
            val id = request.optString("id")
            val day = request.optString("day")
            when (val op = request.optString("op")) {
                "gaps" -> send(JSONObject().put("id", id).put("ok", true).put("gaps",
                    JSONArray(outlets(day).filter { Listing.kept(data, day, it.getString("outlet")) == null })))
                "listing" -> {
                    val outlet = outlets(day).firstOrNull { it.getString("outlet") == request.optString("outlet") }
                        ?: return fail(id, "no-outlet", "모르는 매체입니다", request.optString("outlet"), "")
                    send(JSONObject().put("id", id).put("ok", true)
                        .put("result", listing(day, outlet, request.optInt("page", 1), request.optString("html"))))
                }
                "make" -> make(id, day)
                "stop" -> {
                    val job = running[request.optString("job")]
                        ?: return fail(id, "no-job", "멈출 일이 없습니다", request.optString("job"), "")
                    job.kill()
                    send(JSONObject().put("id", id).put("ok", true))
                }
                else -> fail(id, "unknown-op", "엔진이 모르는 요청입니다", op, "앱을 새로 받으십시오")
            }
        }

        private fun make(id: String, day: String) {
            refused(day)?.let { return fail(id, "past-day", "만들 수 없는 날입니다", it, "오늘 판을 만드십시오") }
            val job = jobs.start(JSONObject().put("day", day).toString())
            running[id] = job
            thread(name = "make-$id") {
                while (true) send(JSONObject().put("id", id).put("event", "progress").put("line", job.readLine() ?: break))
                val code = job.waitExit()
                running.remove(id)
                val reply = JSONObject().put("v", 1).put("id", id).put("ok", code == 0).put("exit", code)
                    .put("level", if (code == 0) 0 else 2)
                if (code == 0) send(reply.put("result", JSONObject().put("pdf", File(scrap, "$day/scrap.pdf").path)))
                else send(reply.put("error", JSONObject().put("code", "make-failed").put("무엇이", "판을 만들지 못했습니다")
                    .put("왜", "끝 코드 $code").put("어떻게", "진행 줄을 보고 다시 누르십시오")))
            }
        }
    }

    /** Makes the spec's day: reads outlets with nothing kept, writes scrap.html, prints its PDF. */
    fun run_job(spec: String, out: EngineService.Out, printer: Printer, lists: ListReader): Int {
        val day = JSONObject(spec).optString("day")
        refused(day)?.let { out.write("✕ $it\n"); return 2 }
        val outlets = outlets(day)
        for (outlet in outlets) {
            val name = outlet.getString("name")
            if (Listing.kept(data, day, outlet.getString("outlet")) != null) continue
            out.write("· $name 목록을 읽습니다\n")
            val html = try { lists.read(outlet.getString("browse")) }
                catch (e: Exception) { out.write("✕ $name: ${e.message}\n"); continue }
            val result = listing(day, outlet, outlet.optInt("first_page", 1), html)
            out.write("· $name: ${result.optString("error").ifEmpty { "새 기사 ${result.optInt("new")}건" }}\n")
        }
        val folder = File(scrap, day).also { it.mkdirs() }
        val body = StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>JENS $day</title></head><body><h1>JENS $day</h1>")
        for (outlet in outlets) {
            val kept = Listing.kept(data, day, outlet.getString("outlet")) ?: continue
            body.append("<h2>${outlet.getString("name")}</h2><ul>")
            for (i in 0 until kept.length()) kept.getJSONObject(i).let {
                body.append("<li><a href=\"${it.getString("url")}\">${it.getString("title")}</a> ${it.getString("date")}</li>")
            }
            body.append("</ul>")
        }
        val html = File(folder, "scrap.html").apply { writeText(body.append("</body></html>").toString()) }
        out.write("· PDF 를 찍습니다\n")
        val pdf = File(folder, "scrap.pdf")
        printer.print(html.path, pdf.path)?.let { out.write("✕ PDF 를 찍지 못했습니다: $it\n"); return 1 }
        out.write("✓ ${pdf.path} (${pdf.length()}바이트)\n")
        return 0
    }

    companion object { const val MAX_PAGES = 70 }
}
