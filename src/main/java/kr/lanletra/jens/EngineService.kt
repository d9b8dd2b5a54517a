package kr.lanletra.jens

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import com.chaquo.python.Python
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * 엔진(파이썬)을 :engine 프로세스에서 돌리는 서비스.
 *
 * 말의 길: 바인딩한 쪽에 메신저 하나를 건넨다. 일을 맡길 메시지는 응답
 * 파이프(replyTo)를 실어서 오고, 알림 출구(out)는 그 파이프로만 답을
 * 돌려준다 — 동시에 여럿이 일해도 말이 제자리를 찾는다.
 */
class EngineService : Service() {
    companion object {
        const val TAG = "JENS"
        const val CHANNEL = "making"

        // ── 메시지 종류 ──
        const val MSG_START = 1   // 일 시작 — data: spec(str), replyTo: 응답 파이프
        const val MSG_PID = 2     // 일이 시작됐다 — arg1: pid
        const val MSG_OUT = 3     // 알림 출구 한 말 — data: text(str)
        const val MSG_EXIT = 4    // 일 끝 — arg1: exit_code

        /** 응답 파이프가 이미 죽었으면 보낸 말은 버리고 일은 계속한다. */
        fun send(to: Messenger, msg: Message) {
            try { to.send(msg) } catch (_: Exception) {}
        }
    }

    /** 출구 — 일이 물려 보낸 응답 파이프로 글을 보낸다. 일이
     *  돌 때마다 새로 지어진다. */
    class Out(private val reply: Messenger) {
        fun write(text: String) {
            val m = Message.obtain(null, MSG_OUT)
            m.data = Bundle().also { it.putString("text", text) }
            send(reply, m)
        }
    }

    /** 메인의 신호를 받는 자리 — 스레드 하나짜리 핸들러가 메신저를 지어
     *  onBind 가 내어 준다. */
    private val worker = HandlerThread("engine-in").also { it.start() }
    /**
     * Messages are handled one at a time on the engine-in thread. This handler reads queue, which
     * is declared below, but it runs only once a message arrives, after the service is built.
     */
    private val messenger = Messenger(Handler(worker.looper) { msg ->
        if (msg.what == MSG_START) {
            // Counted on receipt, before the job is queued. The count therefore covers jobs still
            // waiting, and runJobs cannot see zero while one is in line.
            synchronized(this) { pending++ }
            // A start message without a spec runs with an empty JSON object.
            val spec = msg.data.getString("spec") ?: "{}"
            queue.put(spec to msg.replyTo)
        }
        true
    })

    /** 일감 — (spec, 응답 파이프) 쌍이 이 줄을 선다. 일꾼 하나가 줄을 받으니
     *  한 엔진 안에 python 이 넘나들지 않는다. */
    private val queue = LinkedBlockingQueue<Pair<String, Messenger>>()

    /** 아직 끝나지 않은 일 — 0이 되면(응답 송출까지 끝난 뒤)
     *  자리를 거둔다. */
    @Volatile private var pending = 0
    private var lock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        // This must run before any WebView is made in this process. Two processes may not share
        // one WebView data directory, so :engine takes its own suffix.
        WebView.setDataDirectorySuffix("engine")
        // This single thread drains the queue, so python only ever runs one job at a time here.
        thread(name = "engine-jobs") { runJobs() }
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command re-enters the foreground, but the wake lock is taken only once per
        // process.
        foreground()
        // 진단 문: soak · pyprint · print — 결과를 로그에 찍는다.
        intent?.getStringExtra("soak")?.let { soak(intent.getStringExtra("home") ?: "", it, intent.getIntExtra("wait", 12)) }
        intent?.getStringExtra("pyprint")?.let { day ->
            thread(name = "pyprint-test") {
                EngineRoot.start(this)
                val r = Python.getInstance().getModule("probe")
                    .callAttr("print_via_python", Printer(this, File(filesDir, "root/fonts")), day).toString()
                Log.i(TAG, "PYPRINT $r")
            }
        }
        intent?.getStringExtra("print")?.let { day ->
            thread(name = "print-test") {
                val t = SystemClock.elapsedRealtime()
                val r = Printer(this, File(filesDir, "root/fonts"))
                    .print("$day/scrap.html", "$day/service.pdf")
                Log.i(TAG, "SVCPRINT ${r ?: "끝"} · ${SystemClock.elapsedRealtime() - t}ms")
            }
        }
        // If the system kills the service, it is not restarted; pending jobs are not replayed.
        return START_NOT_STICKY
    }

    private fun foreground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "JENS 만드는 중", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setContentTitle("JENS 만드는 중")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1, notification)
        }
        // The timeout is 60 * 60 * 1000 = 3,600,000 ms, so the lock lapses after an hour even if
        // never released.
        if (lock == null) {
            lock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$TAG:engine")
                .also { it.acquire(60 * 60 * 1000L) }
        }
    }

    /** 일꾼: 줄을 하나씩 받아 python 으로 넘기고, 응답 파이프로 알림을
     *  따라 붙인다.
     *
     *  끝났는지 따져서, 남은 일이 없으면 이 자리를 거둔다. */
    private fun runJobs() {
        while (true) {
            val (spec, reply) = queue.take()
            // The pid goes out before python starts, so the caller knows the process even if the
            // job hangs.
            send(reply, Message.obtain(null, MSG_PID, Process.myPid(), 0))
            // Holds run_job's exit code, or 2 when the engine failed before reaching python.
            val code = try {
                EngineRoot.start(this)
                Python.getInstance().getModule("jens_android")
                    .callAttr("run_job", spec, Out(reply),
                        Printer(this, File(filesDir, "root/fonts")),
                        ListReader(this)).toInt()
            } catch (t: Throwable) {
                // 파이썬까지 가지 못한 실패(엔진 로드 등) — 출구 글로 적는다
                val m = Message.obtain(null, MSG_OUT)
                m.data = Bundle().also { it.putString("text", "✕ 엔진 서비스 오류: $t\n") }
                send(reply, m)
                2
            }
            send(reply, Message.obtain(null, MSG_EXIT, code, 0))

            // The count drops only after MSG_EXIT is sent, so the last exit code is queued before
            // the process can be killed.
            val lastOne: Boolean
            synchronized(this) {
                pending--
                lastOne = pending == 0
            }
            if (lastOne) {
                // 응답이 건너갈 틈을 두고 물러난다
                SystemClock.sleep(300)
                // A job that came in during the pause keeps the service: it is taken next.
                if (synchronized(this) { pending > 0 }) continue
                lock?.release()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                // 프로세스째 거둔다
                Process.killProcess(Process.myPid())
            }
        }
    }

    /**
     * probe.soak 를 따로 돌리고, 끝나면 이 자리를 거둔다.
     */
    private fun soak(home: String, report: String, wait: Int) {
        thread(name = "engine-soak") {
            val tb = SystemClock.elapsedRealtime()
            val r = try {
                EngineRoot.start(this)
                Log.i(TAG, "SOAK 파이썬 시작 ${SystemClock.elapsedRealtime() - tb}ms (프로세스 :engine)")
                Python.getInstance().getModule("probe")
                    .callAttr("soak", home, report, wait).toString()
            } catch (t: Throwable) {
                // Soak teardown stops the service but does not kill the process.
                Log.i(TAG, "SOAK 끝 실패: $t"); lock?.release(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return@thread
            }
            Log.i(TAG, "SOAK 끝 $r")
            lock?.release(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
        }
    }
}
