/*
 * Shows a single full-window WebView inside a FrameLayout and hands it to WebHost, which drives
 * the page, while the activity manages the window around it. onCreate sets up debugging, the task
 * label and back handling, holds the splash, then calls open. open builds the view tree once and
 * starts WebHost with the launch intent's day extra, plus auto and request only in debuggable
 * builds. WebHost.checkUpdate runs on every resume and then hourly through a main-looper Runnable
 * that is removed on pause. paintTheme and immersive are public so theme colors and system bars
 * can change after start.
 */
package kr.lanletra.jens

import android.app.Activity
import android.app.ActivityManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.webkit.WebView

/**
 * JENS 의 단 하나의 화면 — WebView 를 띄워 WebHost 에 맡긴다.
 */
class MainActivity : Activity() {
    private var web: WebView? = null
    private var frame: FrameLayout? = null
    private var host: WebHost? = null
    private val clock = Handler(Looper.getMainLooper())
    /**
     * The Runnable reposts itself on each run, so a single removeCallbacks ends the hourly chain.
     */
    private val hourly = object : Runnable {
        override fun run() { host?.checkUpdate(); clock.postDelayed(this, 3600000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BuildConfigInfo.debuggable(this).let { WebView.setWebContentsDebuggingEnabled(it) }
        if (Build.VERSION.SDK_INT >= 33) setTaskDescription(ActivityManager.TaskDescription.Builder().setLabel("JENS").build())
        else @Suppress("DEPRECATION") setTaskDescription(ActivityManager.TaskDescription("JENS"))
        // From Android 13 back gestures come through this dispatcher; older versions reach
        // onBackPressed below, and both paths end in goBack.
        if (Build.VERSION.SDK_INT >= 33)
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT) { goBack() }
        holdSplash()
        open()
    }

    /**
     * 첫 그림 전 400ms 동안 시작창을 붙들고, 나갈 때는 150ms 동안 흐리게 지운다.
     */
    private fun holdSplash() {
        // The splashScreen exit listener exists only from API 31.
        if (Build.VERSION.SDK_INT < 31) return
        val shownAt = SystemClock.uptimeMillis()
        val content = findViewById<View>(android.R.id.content)
        content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Returning false skips the frame, so the splash stays up until 400 ms after
                // holdSplash ran; removing the listener then lets every later frame draw.
                if (SystemClock.uptimeMillis() - shownAt < 400) return false
                content.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
        splashScreen.setOnExitAnimationListener { sv ->
            sv.animate().alpha(0f).setDuration(150).withEndAction { sv.remove() }.start()
        }
    }

    override fun onResume() {
        super.onResume()
        host?.checkUpdate()
        // Removing before posting keeps repeated resumes from stacking two hourly chains.
        clock.removeCallbacks(hourly); clock.postDelayed(hourly, 3600000)   // 켜둔 채면 한 시간마다 다시 본다
    }

    override fun onPause() { clock.removeCallbacks(hourly); super.onPause() }

    /** 안드로이드 12 까지의 뒤로 가기(13 부터는 onBackInvokedDispatcher) */
    @Deprecated("안드로이드 12 까지의 뒤로 가기(13 부터는 onBackInvokedDispatcher)")
    override fun onBackPressed() = goBack()

    /**
     * When WebHost cannot go back, or there is no host yet, the task moves to the background and
     * the activity is not finished.
     */
    private fun goBack() { if (host?.back() != true) moveTaskToBack(true) }

    fun immersive(on: Boolean) {
        if (Build.VERSION.SDK_INT >= 30) {
            val c = window.insetsController ?: return
            val bars = WindowInsets.Type.systemBars()
            // In immersive mode the bars come back briefly on a swipe and hide again.
            if (on) { c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE; c.hide(bars) }
            else c.show(bars)
        } else @Suppress("DEPRECATION") run {
            window.decorView.systemUiVisibility = if (on)
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            else 0
        }
    }

    private fun open() {
        // A second call reuses the built frame and creates no new WebView or WebHost.
        frame?.let { setContentView(it); return }
        val w = WebView(this).also { web = it }
        val saved = getSharedPreferences("jens", MODE_PRIVATE).getString("theme", "dark")
        // The background is set before any page loads, so the first frame matches the saved theme;
        // the default is dark.
        w.setBackgroundColor(Color.parseColor(if (saved == "light") "#F3F3F3" else "#202020"))
        val f = FrameLayout(this).apply { addView(w) }
        frame = f
        // The insets become padding on the frame, keeping the WebView clear of the bars and
        // cutout; below API 30 no padding is applied.
        if (Build.VERSION.SDK_INT >= 30) f.setOnApplyWindowInsetsListener { v, ins ->
            val b = ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            v.setPadding(b.left, b.top, b.right, b.bottom)   // 시스템 막대와 노치만큼 안쪽으로 물린다
            ins
        }
        paintTheme(getSharedPreferences("jens", MODE_PRIVATE).getString("theme", "dark") ?: "dark")
        setContentView(f)
        val h = WebHost(this, w)
        host = h
        val day = intent.getStringExtra("day")
        val auto = if (BuildConfigInfo.debuggable(this)) intent.getStringExtra("auto") else null
        h.start(day, auto)
        // request 문은 디버그 빌드만 받는다
        if (BuildConfigInfo.debuggable(this))
            intent.getStringExtra("request")?.let { h.request(it) }
    }

    /** 테마에 맞춰 바탕과 시스템 막대를 칠한다. */
    fun paintTheme(theme: String) {
        val dark = theme != "light"
        val bg = Color.parseColor(if (dark) "#202020" else "#F3F3F3")
        frame?.setBackgroundColor(bg)
        if (Build.VERSION.SDK_INT >= 30)
            // The mask covers both light-bar flags, so dark passes 0 and clears them, giving light
            // icons, while light sets both flags for dark icons.
            window.insetsController?.setSystemBarsAppearance(
                if (dark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        else @Suppress("DEPRECATION") run {
            window.statusBarColor = bg
            window.navigationBarColor = bg
            val f = if (dark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            // Only the two light flags are cleared and reset, so other visibility bits, such as
            // those set by immersive, survive.
            window.decorView.systemUiVisibility =
                (window.decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()) or f
        }
    }
}
