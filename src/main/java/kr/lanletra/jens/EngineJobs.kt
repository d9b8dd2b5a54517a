/*
 * Hands a job spec to EngineService over a bound Messenger and turns its replies into a queue of
 * output lines. Replies are handled on this class's HandlerThread. Output chunks are split into
 * lines, and the pid is kept for kill. The exit code goes to finish, which records it once,
 * flushes any unfinished line, queues an end marker and unbinds. Callers read lines until null,
 * then wait for the exit code.
 */
package kr.lanletra.jens

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue

/**
 * 엔진 서비스(EngineService)에 작업을 넘기고, 그 출력 줄과 종료 코드를 받는다.
 */
class EngineJobs(private val context: Context) {

    /**
     * Every Handle's incoming handler uses this one thread, so replies for all jobs are processed
     * one at a time in arrival order.
     */
    private val thread = HandlerThread("engine-jobs").apply { start() }

    /** 작업 하나를 시작한다. */
    fun start(spec: String): Handle = Handle(spec).also { it.begin() }

    inner class Handle(private val spec: String) {
        private val lines = LinkedBlockingQueue<Any>() // String(줄) 또는 END
        private val done = CountDownLatch(1)
        private val partial = StringBuilder()
        @Volatile private var pid = 0
        @Volatile private var code: Int? = null
        private var bound = false

        // 서비스 → 여기. 메시지는 engine-jobs HandlerThread에서 처리된다.
        // finish()는 연결 콜백에서도 불리므로 @Synchronized로 종료를 한 번만 기록한다.
        private val incoming = Messenger(Handler(thread.looper) { m ->
            when (m.what) {
                EngineService.MSG_PID -> pid = m.arg1                         // 서비스 쪽 프로세스 pid
                EngineService.MSG_OUT -> feed(m.data.getString("text") ?: "") // 출력 조각
                EngineService.MSG_EXIT -> finish(m.arg1)                      // 종료 코드
            }
            true
        })

        private val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                // 작업 시작 요청
                val msg = Message.obtain(null, EngineService.MSG_START).apply {
                    data = Bundle().apply { putString("spec", spec) }
                    replyTo = incoming
                }
                try { Messenger(service).send(msg) } catch (e: Exception) {
                    feed("✕ 엔진 서비스에 일을 넘기지 못했습니다: $e\n")
                    finish(2)
                }
            }
            // A disconnect before the exit message counts as exit -9; once an exit code is
            // recorded, finish ignores the call.
            override fun onServiceDisconnected(name: ComponentName?) = finish(-9)
        }

        fun begin() {
            val intent = Intent(context, EngineService::class.java)
            context.startForegroundService(intent)
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) { feed("✕ 엔진 서비스를 띄우지 못했습니다\n"); finish(2) }
        }

        /**
         * Only complete lines leave the buffer, without their newline or a trailing carriage
         * return: chunks "a\r\nb" then "c\n" queue "a" and later "bc".
         */
        private fun feed(text: String) {
            synchronized(partial) {
                partial.append(text)
                while (true) {
                    val nl = partial.indexOf("\n")
                    if (nl < 0) break
                    lines.put(partial.substring(0, nl).trimEnd('\r'))
                    partial.delete(0, nl + 1)
                }
            }
        }

        @Synchronized private fun finish(exit: Int) {
            if (code != null) return            // 한 번만
            synchronized(partial) {
                // A tail without a newline is still delivered as the last line, ahead of the end
                // marker.
                if (partial.isNotEmpty()) { lines.put(partial.toString()); partial.clear() }
            }
            // The code is set before the latch opens, so waitExit reads the recorded value after
            // await returns.
            code = exit
            lines.put(END)
            done.countDown()
            // Unbinds only once; an IllegalArgumentException from a connection that is not
            // registered is ignored.
            if (bound) { bound = false; try { context.unbindService(connection) } catch (_: IllegalArgumentException) {} }
        }

        /** 다음 진행 줄. 종료면 null(재큐잉해 중복 호출에도 null). */
        fun readLine(): String? {
            val v = lines.take()
            if (v === END) { lines.put(END); return null }
            return v as String
        }

        fun waitExit(): Int { done.await(); return code ?: 2 }
        fun exitCode(): Int? = code

        /**
         * Before MSG_PID arrives pid is 0 and kill does nothing.
         */
        fun kill() { if (pid > 0) android.os.Process.killProcess(pid) }
    }

    private companion object { val END = Any() }
}
