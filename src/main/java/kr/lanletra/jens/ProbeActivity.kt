/*
 * A single screen that runs one job chosen from intent extras. The extras are checked in this
 * order: svcprint hands printing to EngineService, print runs PrintProbe in this activity, soak
 * hands a long test to EngineService, and otherwise a Python probe module runs on a background
 * thread. Each branch returns, so only the first matching extra takes effect. Relative paths are
 * placed under the external files folder, or the internal one when that is unavailable. Results
 * appear in the scrolling text box.
 */
package kr.lanletra.jens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ScrollView
import android.widget.TextView

import com.chaquo.python.Python

import java.io.File

import kotlin.concurrent.thread

/**
 * 엔진 탐침 — 화면 하나짜리.
 *
 * 인텐트 인자에 따라 인쇄나 측정 일을 돌리고 결과를 화면과 로그에 보인다.
 */
class ProbeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val box = TextView(this).apply {
            setPadding(32, 32, 32, 32)
            textSize = 13f
            text = "엔진을 띄우는 중…"
        }
        setContentView(ScrollView(this).apply { addView(box) })

        EngineRoot.start(this)

        // 바깥 파일 폴더, 없으면 앱 안 파일 폴더.
        val home = getExternalFilesDir(null)?.absolutePath ?: filesDir.absolutePath

        intent.getStringExtra("svcprint")?.let { printer ->
            // python이 참이면 파이썬 쪽 인쇄(pyprint)로 넘긴다.
            val key = if (intent.getBooleanExtra("python", false)) "pyprint" else "print"
            // The service receives the resolved path under exactly one of the keys pyprint or
            // print.
            startForegroundService(Intent(this, EngineService::class.java)
                .putExtra(key, place(home, printer).absolutePath))
            box.text = "엔진 서비스에서 찍는 중"
            return
        }

        // Activity 안의 WebView로 인쇄 경로를 잰다.
        intent.getStringExtra("print")?.let { dir ->
            PrintProbe.run(this, place(home, dir)) { line ->
                runOnUiThread { box.text = line }
            }
            return
        }

        val measure = intent.getStringExtra("measure")
        // Without a home extra, this is the folder named home inside the files folder.
        val homePath = place(home, intent.getStringExtra("home") ?: "home").absolutePath

        // 오래 걸리는 시험은 엔진 서비스로 넘긴다.
        intent.getStringExtra("soak")?.let { report ->
            startForegroundService(Intent(this, EngineService::class.java)
                .putExtra("home", homePath)
                .putExtra("soak", report)
                .putExtra("wait", intent.getIntExtra("wait", 12)))
            box.text = "엔진 서비스(:engine)에서 시험 일을 돌립니다. 화면을 꺼도 됩니다."
            return
        }

        // Python is called off the UI thread. captures takes precedence over measure, and the
        // plain run is given home rather than homePath.
        thread(name = "probe") {
            // Any Throwable, including Python errors, becomes the text shown on screen instead of
            // ending the thread.
            val text = try {
                val py = Python.getInstance()
                val module = py.getModule("probe")
                val capture = intent.getStringExtra("captures")
                when {
                    capture != null -> module.callAttr("measure_captures", homePath, capture).toString()
                    measure != null -> module.callAttr("measure", homePath, measure).toString()
                    else -> module.callAttr("run", home).toString()
                }
            } catch (e: Throwable) {
                "실패: $e"
            }
            Log.i("JENS", text)
            runOnUiThread { box.text = text }
        }
    }

    /** '/'로 시작하면 절대 경로 그대로, 아니면 root 아래의 경로. */
    private fun place(root: String, arg: String) =
        if (arg.startsWith("/")) File(arg) else File(root, arg)
}
