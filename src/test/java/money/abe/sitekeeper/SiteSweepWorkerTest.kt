/*
 * Tests SiteSweepWorker under Robolectric. Each test schedules the sweep with no delay, has the
 * WorkManager test driver meet its network constraint and idles the main looper, so the worker and
 * the stub host's headless task both run. It then reads the state of the unique work. The stub
 * React context records each task it is asked to start and, unless told otherwise, finishes it at
 * once. This lets the tests check when the work succeeds, keeps running or fails. The top-level
 * helpers are shared with AbeSiteKeeperModuleTest.
 */
package money.abe.sitekeeper

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkInfo.State.FAILED
import androidx.work.WorkInfo.State.RUNNING
import androidx.work.WorkInfo.State.SUCCEEDED
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import money.abe.app.HostApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

fun initWorkManager(app: Context) = WorkManagerTestInitHelper.initializeTestWorkManager(
  app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
)

/**
 * Returns every entry under the unique name, finished ones included, so callers using single()
 * rely on one schedule per test.
 */
fun sweepWork(app: Context): List<WorkInfo> =
  WorkManager.getInstance(app).getWorkInfosForUniqueWork(SiteSweepWorker.WORK).get()

@RunWith(RobolectricTestRunner::class)
class SiteSweepWorkerTest {
  private val app = RuntimeEnvironment.getApplication()

  init {
    initWorkManager(app)
  }

  /** Schedules the sweep with no delay, lets the test driver meet its network, runs the UI thread. */
  private fun sweep(): WorkInfo.State {
    // With a delay of 0 there is no initial delay to clear, so only the constraints need meeting.
    SiteSweepWorker.schedule(app, 0)
    val id = sweepWork(app).single().id
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    return idle()
  }

  private fun idle(): WorkInfo.State {
    // Idling runs everything posted to the UI thread, including the host's deferred start and the
    // task finish the stub context posts.
    shadowOf(Looper.getMainLooper()).idle()
    return sweepWork(app).single().state
  }

  @Test
  fun sweepStartsTheTaskAndSucceedsWhenItFinishes() {
    val context = (app as HostApp).start()
    assertEquals(SUCCEEDED, sweep())
    val (task, data) = context.startedTasks.values.single()
    assertEquals("AbeSiteSweep", task)
    // foreground is false because the context was never resumed.
    assertEquals(mapOf("reason" to "job", "foreground" to false), data.toHashMap())
  }

  @Test
  fun foregroundFollowsTheContextsState() {
    // onHostResume(null) moves the context into the resumed state, which the sweep reports as
    // foreground true.
    val context = (app as HostApp).start().apply { onHostResume(null) }
    assertEquals(SUCCEEDED, sweep())
    assertEquals(true, context.startedTasks.values.single().second.getBoolean("foreground"))
  }

  @Test
  fun withNoContextYetTheHostIsStartedAndTheTaskRunsOnceItIsUp() {
    // start() is never called here: the worker asks the React host to start, which posts start to
    // the UI thread, and idling then runs it and the task.
    assertEquals(SUCCEEDED, sweep())
    assertEquals("AbeSiteSweep", (app as HostApp).reactContext!!.startedTasks.values.single().first)
  }

  @Test
  fun aFinishOfAnotherTaskDoesNotEndTheWork() {
    val context = (app as HostApp).start().apply { finishTasks = false }
    // With finishTasks false the task keeps running, so the work is still RUNNING after the looper
    // idles.
    assertEquals(RUNNING, sweep())
    val sweepTask = context.startedTasks.keys.single()
    val other = HeadlessJsTaskContext.getInstance(context)
      .startTask(HeadlessJsTaskConfig("Other", JavaOnlyMap()))
    // Finishing another task leaves the work running, so the work waits for its own task id only.
    context.finishTask(other)
    assertEquals(RUNNING, idle())
    context.finishTask(sweepTask)
    assertEquals(SUCCEEDED, idle())
  }

  @Test
  fun noReactHostFailsTheWork() {
    (app as HostApp).reactHost = null
    // With reactHost null there is nothing to get or start a context from, and the work ends
    // FAILED instead of waiting.
    assertEquals(FAILED, sweep())
  }

  @Test
  @Config(application = Application::class)
  fun anAppThatIsNotAReactApplicationFailsTheWork() {
    // Config runs this test with a plain Application, which is not a ReactApplication, so the
    // worker has no React host to reach.
    assertEquals(FAILED, sweep())
  }
}
