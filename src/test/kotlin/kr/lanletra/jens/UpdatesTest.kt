/*
 * Robolectric tests of the update check, download and install path. A cache folder (feed) holds
 * latest.json and a 200,000-byte APK, and App.serving serves that folder while its block runs. The
 * first test follows an update from download at start through one refused apply to an allowed
 * install intent. The second calls Updates.checkNow directly for four cases: no feed, a code that
 * is not higher, a digest mismatch, and a worker already marked busy. idle waits for the thread
 * named "update" to end before later assertions run.
 */
package kr.lanletra.jens

import android.content.Intent
import android.provider.Settings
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
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * Bytes cycle 0..250, so the content is not uniform; byte 251 is 0 again.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    /** The feed: latest.json naming an APK of that code, with its sha256 or another. */
    private fun feed(code: Int, sha: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }) =
        File(RuntimeEnvironment.getApplication().cacheDir, "feed").also {
            // latest.json names the APK only by file name, so both files must share this folder.
            val folder = File(it, "updates.example/app/android").apply { mkdirs() }
            File(folder, "jens-$code.apk").writeBytes(apk)
            File(folder, "latest.json").writeText(JSONObject().put("code", code).put("version", "$code.0")
                .put("apk", "jens-$code.apk").put("sha256", sha).put("size", apk.size).toString())
        }

    /**
     * The condition gives App.await true once no live thread named "update" remains, and null
     * otherwise.
     */
    private fun idle() = App.await { if (Thread.getAllStackTraces().keys.none { it.name == "update" && it.isAlive }) true else null }

    @Test fun aNewerVersionIsDownloadedOnStartThenInstalledOnceAllowed() = App.serving(feed(2)) {
        // Installs are refused before App starts, so the first apply must be blocked.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
        val a = App()
        App.await { a.lines().lastOrNull { it.optString("event") == "host.update" && it.getString("phase") == "ready" } }
        val percents = a.lines().filter { it.optString("event") == "host.update" }.map { it.getInt("percent") }
        // Percents are checked to be nondecreasing.
        assertEquals(percents.sorted(), percents)
        assertTrue(percents.toString(), percents.size > 2 && percents.last() == 100)
        assertEquals("2.0", a.ask("""{"id":"1","op":"host.update"}""").getString("version"))
        assertEquals("install-blocked", a.ask("""{"id":"2","op":"host.update_apply"}""").getJSONObject("error").getString("code"))
        // A blocked apply sends the user to the unknown-app-sources settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, App.await { shadowOf(a.activity).nextStartedActivity }.action)
        shadowOf(a.app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(a.ask("""{"id":"3","op":"host.update_apply"}""").getBoolean("ok"))
        val install = App.await { shadowOf(a.activity).nextStartedActivity }
        assertEquals(listOf(Intent.ACTION_VIEW, "content://kr.lanletra.jens.files/update/jens-2.apk", "application/vnd.android.package-archive"),
            listOf(install.action, install.dataString, install.type))
        assertTrue(a.app.contentResolver.openInputStream(install.data!!)!!.readBytes().contentEquals(apk))
    }

    @Test fun onlyAHigherCodeDownloadsAMismatchIsDeletedAndABusyWorkerIsLeftAlone() {
        val a = App()
        idle()
        // With no feed served, the check fails with the error code offline.
        assertEquals("offline", Updates.checkNow(a.app).getJSONObject("error").getString("code"))
        // A feed of code 1 reports latest and starts no download, while code 3 below does.
        App.serving(feed(1)) { assertTrue(Updates.checkNow(a.app).getBoolean("latest")) }
        // This sha256 differs from the APK's real digest.
        App.serving(feed(3, sha = "0".repeat(64))) {
            assertEquals("downloading", Updates.checkNow(a.app).getString("phase"))
            idle()
            assertEquals("none", Updates.json().getString("phase"))
            // After the mismatch, the downloaded APK is gone.
            assertFalse(File(a.app.cacheDir, "update/jens-3.apk").exists())
            // This sets the private static busy flag, as if a worker were running.
            Updates::class.java.getDeclaredField("busy").apply { isAccessible = true }.set(null, true)
            assertEquals("none", Updates.checkNow(a.app).getString("phase"))
            // No file is written into the update folder while busy.
            assertEquals(null, File(a.app.cacheDir, "update").listFiles()?.firstOrNull())
        }
    }
}
