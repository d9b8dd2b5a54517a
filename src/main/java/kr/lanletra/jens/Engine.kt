package kr.lanletra.jens

import android.content.Context
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 파이썬 엔진의 수명을 이 클래스 하나가 소유한다.
 * 부팅과 그 이후의 모든 요청은 엔진이 소유한 단일 스레드("engine-requests")에서
 * 실행되고, 엔진의 출력 줄은 onMessage 콜백으로 전달된다.
 */
class Engine(context: Context, private val onMessage: (String) -> Unit) {

    private val requests: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "engine-requests") }

    private val ready = CountDownLatch(1)

    // requests 스레드 안에서만 채워진다.
    private lateinit var module: PyObject
    private lateinit var server: PyObject

    /** 부팅 실패 내용. 부팅 스레드가 채우고 ready가 풀린 뒤 읽힌다. */
    @Volatile var startError: String? = null
        private set

    fun hello(): String {
        ready.await()
        // 부팅 실패는 프로토콜 모양(ok+error)으로 포장해 돌려준다.
        startError?.let {
            return "{\"ok\":false,\"error\":{\"code\":\"engine-start\",\"무엇이\":\"엔진을 띄우지 못했습니다\",\"왜\":${JSONObject.quote(it)},\"어떻게\":\"앱을 닫았다가 다시 여십시오\"}}"
        }
        return module.callAttr("hello", server).toString()
    }

    // 비동기다: 요청을 엔진 스레드에 큐잉하고 바로 돌아온다. 부팅에 실패했으면 버린다.
    fun handle(line: String) { requests.execute { ready.await(); if (startError == null) server.callAttr("handle", line) } }

    /** 엔진 이벤트 싱크: 파이썬 출력 한 덩어리를 나눠 비어 있지 않은 조각을 콜백에 넘긴다. */
    class Channel(private val onMessage: (String) -> Unit) {
        fun write(text: String): Int {
            text.split('\n').filter { it.isNotBlank() }.forEach(onMessage)
            return text.length
        }
        fun flush() {}
    }

    init {
        requests.execute {
            try {
                EngineRoot.start(context)
                module = Python.getInstance().getModule("jens_android")
                server = module.callAttr("start", Channel(onMessage), EngineJobs(context))
            } catch (t: Throwable) {
                // Error 계열까지 받아, latch가 풀리기 전에 startError를 채운다.
                startError = t.toString()
            }
            ready.countDown()
        }
    }
}
