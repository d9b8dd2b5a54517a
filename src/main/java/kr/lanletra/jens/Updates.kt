/*
 * Polls an update feed for a newer APK, downloads and verifies it in the background, and reports
 * progress as JSON before handing the file to the system installer. Both check and checkNow read
 * latest.json and compare its code with the installed longVersionCode. If the feed's code is
 * newer, take runs on a worker thread. take reuses or downloads the APK into the cache, checks its
 * SHA-256, and moves phase from none through downloading to ready. The volatile fields hold this
 * shared state, and apply works only once take has set apk.
 */
package kr.lanletra.jens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

object Updates {
    private const val FEED = "https://updates.example/app/android/"
    /**
     * 30 * 60,000 gives 1,800,000 ms, which is thirty minutes between automatic checks.
     */
    private const val EVERY_MS = 30 * 60_000L
    /**
     * Holds "none", "downloading" or "ready". Changes go through set so that changed fires.
     */
    @Volatile private var phase = "none"
    @Volatile private var version = ""
    @Volatile private var percent = 0
    @Volatile private var took: Int? = null
    @Volatile private var started = 0L
    @Volatile private var apk: File? = null
    @Volatile private var lastCheck = 0L
    /**
     * Marks a running worker so a second check or checkNow does not start another one. Each worker
     * clears it in its finally block.
     */
    @Volatile private var busy = false
    /**
     * Invoked from the worker thread, not the main thread.
     */
    @Volatile var changed: (() -> Unit)? = null

    fun check(context: Context) {
        val now = System.currentTimeMillis()
        // lastCheck is stamped before fetching, so a failed attempt also waits the full interval.
        // The busy flag is claimed atomically, as in checkNow.
        synchronized(this) {
            if (busy || phase == "ready" || now - lastCheck < EVERY_MS) return
            busy = true
        }
        lastCheck = now
        thread(name = "update") {
            try {
                fetch(context.applicationContext)
            } catch (e: Exception) {
                Log.w("JENS", "업데이트 확인 실패: $e")
                // Only a failure during the download resets phase. A failure while reading the
                // feed leaves phase as it was.
                if (phase == "downloading") set("none")
            } finally {
                busy = false
            }
        }
    }

    fun checkNow(context: Context): JSONObject {
        // Ignores the interval, but never restarts while a download runs or an APK is ready.
        if (phase == "ready" || phase == "downloading") return json()
        val c = context.applicationContext
        val d = try {
            JSONObject(text(URL(FEED + "latest.json")))
        } catch (e: Exception) {
            return WebHost.fail("offline", "새 버전을 확인하지 못했습니다", e.toString().take(200),
                "인터넷 연결을 확인한 뒤 다시 누르십시오")
        }
        lastCheck = System.currentTimeMillis()
        // Equal codes count as up to date; only a strictly larger code starts a download.
        if (d.getLong("code") <= mine(c)) return json().put("latest", true)
        // Claim the busy flag atomically; if another download already holds it, just report state.
        if (synchronized(this) { if (busy) true else { busy = true; false } }) return json()
        // Set before the thread starts so the returned JSON already names the incoming version.
        version = d.getString("version")
        thread(name = "update") {
            try { take(c, d) }
            catch (e: Exception) {
                Log.w("JENS", "업데이트 받기 실패: $e")
                if (phase == "downloading") set("none")
            } finally { busy = false }
        }
        // Forced because the worker may not yet have called set("downloading").
        return json().put("phase", "downloading")
    }

    private fun fetch(context: Context) {
        val d = JSONObject(text(URL(FEED + "latest.json")))
        if (d.getLong("code") <= mine(context)) return
        take(context, d)
    }

    private fun mine(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    private fun take(context: Context, d: JSONObject) {
        val name = d.getString("apk")
        val sha = d.getString("sha256")
        val cacheDir = File(context.cacheDir, "update")
        cacheDir.mkdirs()
        // Removes everything but the target name, including leftover .part files and older APKs.
        for (old in cacheDir.listFiles().orEmpty()) if (old.name != name) old.delete()
        val file = File(cacheDir, name)
        version = d.getString("version")
        // A cached file whose hash matches is reused without downloading, and took then keeps its
        // earlier value.
        if (!file.isFile || sha256(file) != sha) {
            started = System.currentTimeMillis()
            percent = 0
            set("downloading")
            download(URL(FEED + name), file, d.optLong("size"))
            if (sha256(file) != sha) {
                file.delete()
                throw IllegalStateException("받은 APK 의 sha256 이 latest.json 과 다릅니다")
            }
            // Whole seconds, so 95,400 ms becomes 95.
            took = ((System.currentTimeMillis() - started) / 1000).toInt()
        }
        apk = file
        percent = 100
        set("ready")
    }

    fun json(): JSONObject = WebHost.ok().put("platform", "android")
        .put("phase", phase).put("version", version).put("percent", percent)
        .put("took", took ?: JSONObject.NULL)
        .put("elapsed", if (phase == "downloading") (System.currentTimeMillis() - started) / 1000 else JSONObject.NULL)

    fun apply(activity: Activity): JSONObject {
        val file = apk ?: return WebHost.fail("no-update", "받아 둔 새 버전이 없습니다", "",
            "")
        if (!file.isFile) return WebHost.fail("no-update", "받아 둔 새 버전이 없습니다", "", "")
        // Installing needs a per-app permission. This opens that settings page for this package
        // and returns install-blocked so the user presses again.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.runOnUiThread {
                try {
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.packageName)))
                } catch (e: ActivityNotFoundException) { }
            }
            return WebHost.fail("install-blocked", "JENS 에서 앱 설치를 허용해야 합니다",
                "안드로이드는 Play 스토어 밖 앱의 설치를 앱마다 허용합니다",
                "열린 설정에서 '이 출처 허용'을 켠 뒤 [지금 바꾸기]를 다시 누르십시오")
        }
        // The authority must match a FileProvider that exposes this cache file, otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", file)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.runOnUiThread {
            try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) { }
        }
        // Returns ok as soon as the installer is asked to open; the install result itself is not
        // reported.
        return WebHost.ok()
    }

    private fun set(p: String) { phase = p; changed?.invoke() }

    private fun open(url: URL): HttpURLConnection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        setRequestProperty("Cache-Control", "no-cache")
    }

    private fun text(url: URL): String {
        val c = open(url)
        try {
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode} $url")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    private fun download(url: URL, dest: File, fallbackSize: Long) {
        // Data goes to a .part file and is renamed only after the whole stream is read, so dest
        // never holds a partial download.
        val part = File(dest.path + ".part")
        val c = open(url)
        try {
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode} $url")
            // The size from latest.json wins; contentLengthLong is -1 when unknown, which keeps
            // percent at 0.
            val total = if (fallbackSize > 0) fallbackSize else c.contentLengthLong
            c.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var last = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // 30 MB of 60 MB gives 50. The cap of 99 leaves 100 to take after the hash
                        // matches. changed fires only when the integer value moves.
                        val p = if (total > 0) (100 * done / total).toInt().coerceIn(0, 99) else 0
                        if (p != last) { percent = p; changed?.invoke(); last = p }
                    }
                }
            }
        } finally { c.disconnect() }
        if (!part.renameTo(dest)) throw IllegalStateException("받은 파일을 옮기지 못했습니다: $dest")
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { val buf = ByteArray(64 * 1024); while (true) { val n = it.read(buf); if (n < 0) break; md.update(buf, 0, n) } }
        // Gives lowercase hex, two digits per byte. take compares by exact string equality, so the
        // feed's sha256 must be lowercase too.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
