/*
 * Reads the app's version name, last-update date and debuggable flag at runtime from the package
 * manager and application info.
 */
package kr.lanletra.jens

import android.app.Activity
import android.content.pm.ApplicationInfo
import java.text.SimpleDateFormat
import java.util.Locale

/** 빌드 정보 — BuildConfig에 기대지 않고 런타임에 읽음. */
object BuildConfigInfo {
    fun version(activity: Activity): String =
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""

    fun built(activity: Activity): String {
        val lastUpdate = activity.packageManager
            .getPackageInfo(activity.packageName, 0).lastUpdateTime
        // The millisecond Long is accepted as a Number and formatted in the device's default time
        // zone.
        return SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(lastUpdate)
    }

    fun debuggable(activity: Activity): Boolean =
        (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
