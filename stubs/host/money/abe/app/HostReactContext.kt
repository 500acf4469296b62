// Stand-in for the app's React context: the real BridgeReactContext, whose JS side answers
// AppRegistry.startHeadlessTask as the app's JS would, since the JS engine cannot run on a JVM.
package money.abe.app

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.modules.appregistry.AppRegistry

class HostReactContext(base: Context) : BridgeReactContext(base) {
  /** Each headless task the JS side was asked to start: its name and data, by task id. */
  val startedTasks = LinkedHashMap<Int, Pair<String, WritableMap>>()

  /** While true a started task reports itself finished; while false it runs until finished by hand. */
  var finishTasks = true

  private val appRegistry = object : AppRegistry {
    override fun runApplication(appKey: String, appParameters: WritableMap) =
      throw UnsupportedOperationException("runApplication")

    override fun unmountApplicationComponentAtRootTag(rootNodeTag: Int) =
      throw UnsupportedOperationException("unmountApplicationComponentAtRootTag")

    override fun startHeadlessTask(taskId: Int, taskKey: String, data: WritableMap) {
      startedTasks[taskId] = taskKey to data
      if (finishTasks) UiThreadUtil.runOnUiThread { finishTask(taskId) }
    }
  }

  fun finishTask(taskId: Int) = HeadlessJsTaskContext.getInstance(this).finishTask(taskId)

  /**
   * Always true, though no catalyst instance is set, whereas the real BridgeReactContext answers
   * from its catalyst instance; this lets headless tasks start here without one.
   */
  override fun hasActiveReactInstance() = true

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    if (jsInterface == AppRegistry::class.java) appRegistry as T
    else throw UnsupportedOperationException(jsInterface.name)
}
