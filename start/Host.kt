/* Android's and the page's part that the start and the tests share. */
package start

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import org.json.JSONTokener
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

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
}
