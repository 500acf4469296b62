// Stand-in for the React Native app that loads this module: its app shell, React host and JS
// engine cannot run on a JVM. Robolectric starts it as the application (robolectric.properties).
package money.abe.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.UiThreadUtil
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArraySet

class HostApp : Application(), ReactApplication {
  /** The React context, made by [start]; null until then. */
  var reactContext: HostReactContext? = null
    private set
  private val listeners = CopyOnWriteArraySet<ReactInstanceEventListener>()

  override val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("this host has no bridge")

  /** The React host, with the members the module calls; set to null for an app without one. */
  override var reactHost: ReactHost? =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReactHost::class.java)) { _, method, args ->
      when (method.name) {
        "getCurrentReactContext" -> reactContext
        "addReactInstanceEventListener" -> {
          listeners.add(args[0] as ReactInstanceEventListener)
          null
        }
        "removeReactInstanceEventListener" -> {
          listeners.remove(args[0])
          null
        }
        // Starts later on the UI thread, as the host does; the module ignores the task it returns.
        "start" -> {
          UiThreadUtil.runOnUiThread { start() }
          null
        }
        else -> throw UnsupportedOperationException(method.name)
      }
    } as ReactHost

  /** Creates the React context, if there is none yet, and tells the listeners. */
  fun start(): HostReactContext {
    val context = reactContext ?: HostReactContext(this).also { reactContext = it }
    // Listeners are told on every call, even when the context already existed, whereas the real
    // React host tells them only when it creates a context.
    listeners.forEach { it.onReactContextInitialized(context) }
    return context
  }
}
