package kr.lanletra.jens

import android.content.Context

/**
 * 편집(데이터를 바꾸는 기능)을 허용할지 정한다:
 * 큰 화면(smallestWidth≥600dp)에서만 편집할 수 있다.
 */
object Device {
    fun canEdit(context: Context): Boolean {
        return context.resources.configuration.smallestScreenWidthDp >= 600
    }
}
