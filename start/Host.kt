/* Android's and the page's part that the start and the tests share. */
package start

import android.app.Application
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import kr.lanletra.jens.EngineService
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess

object Host {
    private const val RECEIVE = "window.__jensReceive && __jensReceive("

    /** The line that a script hands to window.__jensReceive, or null for any other script. */
    fun received(script: String): String? = if (!script.startsWith(RECEIVE)) null
        else JSONTokener(script.removePrefix(RECEIVE).removeSuffix(")")).nextValue() as String

    /** The first view of that type in the tree. */
    fun <T> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** The active network: Wi-Fi, or mobile data when metered. */
    fun network(app: Application, metered: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (!metered) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        })
    }

    /** The service of each thread that an EngineService's :engine process started. */
    private val process = InheritableThreadLocal<EngineService?>()
    @Volatile private var engine: EngineService? = null

    /** The live :engine process's EngineService, created as Android creates it when there is none. */
    val service: EngineService @Synchronized get() = engine ?: Robolectric.buildService(EngineService::class.java).get().also {
        process.set(it)
        try { it.onCreate() } finally { process.remove() }
        engine = it
    }

    /** From now on binds to EngineService reach the live :engine process, none yet. */
    fun engine(app: Application) {
        engine = null
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EngineService::class.java), object : Binder() {
            override fun queryLocalInterface(descriptor: String) = service.onBind(null).queryLocalInterface(descriptor)
        })
    }

    /**
     * Process.killProcess as Android does it. A thread of a process already gone does nothing; a kill
     * of the engine's pid ends the live :engine process: each bound connection is disconnected, and
     * later binds and start commands go to a new EngineService. Its old threads may run on unheard.
     */
    fun kill(pid: Int, record: () -> Unit) {
        val from = process.get()
        if (from != null && from !== engine) return
        record()
        if (pid != Process.myPid() || engine == null) return
        engine = null
        val app = RuntimeEnvironment.getApplication()
        val bound = shadowOf(app).boundServiceConnections.toList()
        Handler(Looper.getMainLooper()).post {
            bound.forEach { it.onServiceDisconnected(ComponentName(app, EngineService::class.java)) }
        }
    }
}

/** Robolectric's Process, whose killProcess ends the :engine process as Host.kill says. */
@Implements(Process::class)
class EngineProcess : ShadowProcess() {
    companion object {
        @JvmStatic @Implementation(methodName = "killProcess") fun kill(pid: Int) = Host.kill(pid) { killProcess(pid) }
    }
}
