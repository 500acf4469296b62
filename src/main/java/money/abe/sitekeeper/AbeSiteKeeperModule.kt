package money.abe.sitekeeper

import android.content.Context
import android.util.Base64
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.TimeUnit

/**
 * JS-facing surface of DeviceRoot and the background sweep worker.
 *
 * The root leaves the native side only as base64, and the native copies of the raw bytes are
 * overwritten as soon as they've been used.
 */
class AbeSiteKeeperModule : Module() {
  /**
   * Looked up on every call, so a function called after the React context is gone fails with
   * ReactContextLost.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  override fun definition() =
      ModuleDefinition {
        Name("AbeSiteKeeper")

        Constant("deviceRoot") { DeviceRoot.enabled }

        // Best-effort cleanup of leftover stored data on module creation.
        OnCreate {
          try {
            // Uses the nullable context directly, so with no React context the purge is skipped.
            appContext.reactContext?.let { DeviceRoot.purge(it) }
          } catch (_: Exception) {
            // ignored: cleanup failure must not stop the module from loading
          }
        }

        AsyncFunction("present") { DeviceRoot.present(context) }

        // Store the root (passed in as base64) together with its wallet; the decoded bytes are
        // zeroed afterwards whether or not storing succeeded.
        AsyncFunction("keep") { rootB64: String, wallet: String ->
          val root = Base64.decode(rootB64, Base64.NO_WRAP)
          try {
            DeviceRoot.keep(context, root, wallet)
          } finally {
            root.fill(0)
          }
        }

        // The wallet stored with the root, or null when none is kept.
        AsyncFunction("wallet") { DeviceRoot.wallet(context) }

        // Returns { root, wallet }, or null when none is kept.
        AsyncFunction("load") {
          DeviceRoot.load(context)?.let { opened ->
            val map = mapOf(
              "root" to Base64.encodeToString(opened.root, Base64.NO_WRAP),
              "wallet" to opened.wallet,
            )
            // The base64 string is built before the bytes are zeroed, so JS still receives the
            // root while the native byte array is cleared.
            opened.root.fill(0)
            map
          }
        }

        // Drop the stored root and unschedule the sweep.
        AsyncFunction("drop") {
          // If drop throws, cancel is never reached and the sweep stays scheduled.
          DeviceRoot.drop(context)
          SiteSweepWorker.cancel(context)
        }

        // Register the periodic sweep; `intervalHours` is truncated to a whole number.
        AsyncFunction("schedule") { intervalHours: Double ->
          SiteSweepWorker.schedule(context, TimeUnit.HOURS.toMillis(intervalHours.toLong()))
        }

        // Unregister the periodic sweep.
        AsyncFunction("cancel") {
          SiteSweepWorker.cancel(context)
        }
      }
}
