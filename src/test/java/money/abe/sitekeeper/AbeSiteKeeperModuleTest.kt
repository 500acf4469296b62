/*
 * Tests the AbeSiteKeeper Expo module under Robolectric, against the stub host app and a
 * synchronous test WorkManager. Each test builds a new module whose AppContext holds a started
 * React context, and it writes a kept file into noBackupFilesDir before the test body runs. That
 * way every test begins with something to sweep, drop or leave in place. Functions are called by
 * name through the built definition. The tests then check the result, whether the file still
 * exists and the state of the unique sweep work.
 */
package money.abe.sitekeeper

import android.util.Base64
import androidx.work.NetworkType
import androidx.work.WorkInfo.State.CANCELLED
import androidx.work.WorkInfo.State.ENQUEUED
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.Exceptions
import java.io.File
import money.abe.app.HostApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AbeSiteKeeperModuleTest {
  private val app = RuntimeEnvironment.getApplication() as HostApp
  /**
   * app.start() runs before the AppContext is made, so the module starts with a live context; the
   * one test that clears it does so afterwards.
   */
  private val module = AbeSiteKeeperModule().apply { appContext = AppContext(app.start()) }
  private val definition = module.definition()
  private val leftover = File(app.noBackupFilesDir, "abe-site-root.json")
  /**
   * Every byte is 7, so only the length matters: root(32) is accepted and root(31) is refused.
   */
  private fun root(size: Int) = Base64.encodeToString(ByteArray(size) { 7 }, Base64.NO_WRAP)

  init {
    // initWorkManager comes from SiteSweepWorkerTest.kt and runs before any test calls schedule or
    // reads the sweep work.
    initWorkManager(app)
    leftover.writeText("""{"v":1,"wallet":"w1","iv":"","ct":""}""")
  }

  @Test
  fun loadsAsAbeSiteKeeperAndSweepsLeftoversOnCreate() {
    assertEquals("AbeSiteKeeper", definition.name)
    assertEquals(mapOf("deviceRoot" to false), definition.constants())
    definition.onCreate!!()
    assertFalse(leftover.exists())
  }

  @Test
  fun withoutReactContextOnCreateSkipsTheSweepAndCallsFail() {
    // The context is cleared after definition() was already built, which shows the module looks it
    // up when called, not when built.
    module.appContext.reactContext = null
    definition.onCreate!!()
    assertTrue(leftover.exists())
    assertThrows(Exceptions.ReactContextLost::class.java) { definition.call("present") }
  }

  @Test
  fun presentWhileAFileIsKept() {
    assertEquals(true, definition.call("present"))
    leftover.delete()
    assertEquals(false, definition.call("present"))
  }

  @Test
  fun keepWhileDisabledStoresNothingAndSweeps() {
    assertNull(definition.call("keep", root(32), "w1"))
    assertFalse(leftover.exists())
  }

  @Test
  fun keepRefusesARootThatIsNot32BytesEvenWhileDisabled() {
    val error = assertThrows(IllegalArgumentException::class.java) {
      definition.call("keep", root(31), "w1")
    }
    assertEquals("bad root", error.message)
    // The file still exists, so the length check rejects the root before any sweep happens.
    assertTrue(leftover.exists())
  }

  @Test
  fun walletIsNullWhileDisabled() {
    assertNull(definition.call("wallet"))
  }

  @Test
  fun loadWhileDisabledIsNullAndSweeps() {
    assertNull(definition.call("load"))
    assertFalse(leftover.exists())
  }

  @Test
  fun scheduleWaitsTheWholeHoursForANetwork() {
    definition.call("schedule", 2.5)
    val work = sweepWork(app).single()
    assertEquals(ENQUEUED, work.state)
    // 2.5 hours gives 7,200,000 ms, two whole hours: the half hour is dropped.
    assertEquals(7_200_000L, work.initialDelayMillis)
    assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
  }

  @Test
  fun aNewScheduleReplacesThePendingOne() {
    definition.call("schedule", 1.0)
    definition.call("schedule", 3.0)
    val pending = sweepWork(app).filter { !it.state.isFinished }
    // Only the 3-hour entry (10,800,000 ms) is still pending and the 1-hour one has finished, so a
    // second schedule replaces the first rather than adding to it.
    assertEquals(listOf(10_800_000L), pending.map { it.initialDelayMillis })
  }

  @Test
  fun cancelUnschedules() {
    definition.call("schedule", 1.0)
    definition.call("cancel")
    assertEquals(listOf(CANCELLED), sweepWork(app).map { it.state })
  }

  @Test
  fun dropRemovesWhatIsKeptAndUnschedules() {
    definition.call("schedule", 1.0)
    definition.call("drop")
    assertFalse(leftover.exists())
    assertEquals(listOf(CANCELLED), sweepWork(app).map { it.state })
  }
}
