package kr.lanletra.jens

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.system.Os
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform

/**
 * 파이썬 부팅 — root/ 자산을 앱 내부 저장소로 풀고, 환경을 잡고, 파이썬을 띄운다.
 * 프로세스당 한 번이다.
 */
object EngineRoot {

    /** 엔진의 홈 디렉터리. */
    fun home(context: Context): java.io.File = java.io.File(context.filesDir, "home")

    fun start(context: Context) {
        if (Python.isStarted()) return

        val cwd = java.io.File(context.filesDir, "root")
        val marker = context.packageManager
            .getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
        val stamp = java.io.File(cwd, ".installed")
        if (stamp.exists().not() || stamp.readText() != marker) {
            // 설치 시각이 스탬프와 다르면 자산을 통째로 다시 푼다.
            cwd.deleteRecursively()
            copyAsset(context, "root", cwd)
            stamp.writeText(marker)
        }
        // 홈은 자산과 달리 덮지 않는다.
        val home = home(context).also(java.io.File::mkdirs)
        val appdata = java.io.File(context.filesDir, "appdata").also(java.io.File::mkdirs)
        val env = linkedMapOf(
            "JEJUSCRAP_ROOT" to cwd.absolutePath,
            "JEJUSCRAP_HOME" to home.absolutePath,
            "APPDATA" to appdata.absolutePath,
            "JENS_DEVICE_NAME" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "JENS_FONT_DIR" to java.io.File(cwd, "fonts").absolutePath,
            "JENS_EDITION" to if (Device.canEdit(context)) "안드로이드 판" else "안드로이드 판 · 편집 없음",
            "JENS_EDITABLE" to if (Device.canEdit(context)) "1" else "0",
        )
        android.provider.Settings.Secure.getString(
            context.contentResolver, android.provider.Settings.Secure.ANDROID_ID
        )?.let { env["JENS_DEVICE_SEED"] = it }
        // 디버그 빌드에서 allow_past 표지 파일이 있을 때만 JENS_ALLOW_PAST를 켠다.
        val debuggable = context.applicationInfo.flags and
            ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (debuggable &&
            java.io.File(context.filesDir, "allow_past").exists()
        ) env["JENS_ALLOW_PAST"] = "1"
        for ((k, v) in env) Os.setenv(k, v, true)
        Python.start(AndroidPlatform(context))
        // 파이썬 쪽 environ에도 같은 값을 채운다(이미 있는 키는 그대로 둔다).
        val sysEnv: PyObject = Python.getInstance().getModule("os")["environ"]!!
        for ((k, v) in env) sysEnv.callAttr("setdefault", k, v)
    }

    /** 자산 서브트리를 파일로 푼다(list가 비어 있으면 파일로 본다). */
    private fun copyAsset(context: Context, asset: String, target: java.io.File) {
        val children = context.assets.list(asset) ?: emptyArray()
        if (children.isEmpty()) {
            target.parentFile?.mkdirs()
            context.assets.open(asset).use { input ->
                java.io.FileOutputStream(target).use { input.copyTo(it) }
            }
        } else {
            target.mkdirs()
            for (c in children) copyAsset(context, "$asset/$c", java.io.File(target, c))
        }
    }
}
