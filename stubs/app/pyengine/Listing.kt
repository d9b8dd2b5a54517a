/*
 * Part of the engine stand-in (the Python engine can't be had here): reads the articles of one
 * listing page. An article is a link followed, before the next link, by its date (YYYY-MM-DD);
 * the page's rel="next" link leads to the next, older page.
 */
package pyengine

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URI

class Listing(html: String, base: String) {
    val items = mutableListOf<JSONObject>()
    var next: String? = null

    init {
        val links = LINK.findAll(html).toList()
        for ((i, link) in links.withIndex()) {
            val href = URI(base).resolve(link.groupValues[2].trim()).toString()
            if (REL_NEXT.containsMatchIn(link.groupValues[1])) { next = href; continue }
            val tail = html.substring(link.range.last + 1, links.getOrNull(i + 1)?.range?.first ?: html.length)
            val date = DATE.find(tail)?.value ?: continue
            val title = link.groupValues[3].replace(TAG, "").trim()
            items.add(JSONObject().put("url", href).put("title", title).put("date", date))
        }
    }

    val oldest: String? get() = items.minOfOrNull { it.getString("date") }

    companion object {
        private val LINK = Regex("""<a\b([^>]*?)href\s*=\s*"([^"]*)"[^>]*>(.*?)</a>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        private val REL_NEXT = Regex("""rel\s*=\s*"next"""", RegexOption.IGNORE_CASE)
        private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")
        private val TAG = Regex("<[^>]*>")

        /** Kept articles of one outlet and day, or null when its listing was never read. */
        fun kept(data: File, day: String, outlet: String): JSONArray? =
            File(data, "$day/$outlet.json").takeIf { it.isFile }?.let { JSONArray(it.readText()) }
    }
}
