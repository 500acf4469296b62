// The host's part and no more, under Robolectric: loads the module named in
// expo-module.config.json, hands it the app's React context, calls every function by name and lets
// WorkManager run the sweep. Inputs: -Droot (base64), -Dwallet, -Dhours; the README has the command.
package money.abe.app

import android.os.Looper
import android.util.Base64
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import money.abe.sitekeeper.SiteSweepWorker
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteKeeperExample {
  @Test
  fun run() {
    // Without -Droot the root is the 32 bytes 0 to 31 in base64, the one length the module's keep
    // accepts, since AbeSiteKeeperModuleTest shows a 31-byte root refused.
    val root = System.getProperty("root")
      ?: Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)
    val wallet = System.getProperty("wallet", "wallet-1")
    // Hours reach schedule as a Double, as the JS bridge hands numbers over; only whole hours
    // count, so -Dhours=2.5 gives a delay of 7,200,000 ms, as the module test checks.
    val hours = System.getProperty("hours", "24").toDouble()

    val app = RuntimeEnvironment.getApplication() as HostApp
    // The synchronous executor runs the worker on the calling thread, so its result is in place by
    // the time the main looper has idled.
    WorkManagerTestInitHelper.initializeTestWorkManager(
      app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    val modules = JSONObject(File("expo-module.config.json").readText())
      .getJSONObject("android").getJSONArray("modules")
    // Only the first module listed is loaded, and it must have a public no-argument constructor.
    val module = Class.forName(modules.getString(0)).getDeclaredConstructor().newInstance() as Module
    // start has to come before the AppContext is made: it creates the React context the module
    // reads, and the stub context records each headless task started on it.
    val context = app.start()
    module.appContext = AppContext(context)
    val definition = module.definition()
    println("module ${definition.name}, constants ${definition.constants()}")
    definition.onCreate?.invoke()

    fun call(name: String, vararg args: Any?) {
      // A rejection is printed as an error line instead of ending the run, so every later call
      // still runs.
      val result = try {
        definition.call(name, *args)
      } catch (e: Exception) {
        "error: ${e.message}"
      }
      println("$name(${args.joinToString()}) -> $result")
    }
    call("present")
    call("keep", root, wallet)
    call("wallet")
    call("load")
    call("schedule", hours)

    val workManager = WorkManager.getInstance(app)
    // single() throws unless schedule left exactly one work entry under the unique name.
    val work = workManager.getWorkInfosForUniqueWork(SiteSweepWorker.WORK).get().single()
    // The test driver stands in for the device's clock and network.
    WorkManagerTestInitHelper.getTestDriver(app)!!.run {
      setInitialDelayMet(work.id)
      setAllConstraintsMet(work.id)
    }
    // The UI thread runs until nothing is left on it: the task started and finished, the work ended.
    shadowOf(Looper.getMainLooper()).idle()
    val state = workManager.getWorkInfoById(work.id).get()!!.state
    // startedTasks shows the task name and data the sweep asked the JS side to run.
    println("sweep -> $state, tasks started ${context.startedTasks.values}")

    call("cancel")
    call("drop")
  }
}
