package money.abe.sitekeeper

import android.content.Context
import android.util.Log

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.common.LifecycleState
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.TimeUnit

/**
 * Runs the site sweep as a headless JS task, scheduled through WorkManager.
 * The work completes once the started task has finished.
 */
class SiteSweepWorker(ctx: Context, params: WorkerParameters) :
    ListenableWorker(ctx, params) {

    companion object {
        const val WORK = "abe-site-sweep"
        const val TASK = "AbeSiteSweep"
        private const val TAG = "AbeSiteSweep"
        /** How long the sweep task may run: five minutes. */
        private const val TASK_TIMEOUT_MS = 5 * 60_000L

        /** Schedules one sweep after [delayMs], once a network is connected. */
        fun schedule(ctx: Context, delayMs: Long) {
            // Negative delays are clamped to 0, which means run as soon as the network allows.
            val request = OneTimeWorkRequest.Builder(SiteSweepWorker::class.java)
                .setInitialDelay(delayMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .addTag(WORK)
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                WORK,
                // REPLACE, not KEEP: a new schedule replaces the pending one.
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }

        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
        }
    }

    override fun startWork(): ListenableFuture<Result> =
        CallbackToFutureAdapter.getFuture { completer ->
            // Runs on the UI thread; any failure completes the future with
            // a failure result.
            UiThreadUtil.runOnUiThread {
                try {
                    // If the application is not a ReactApplication, the cast throws and the catch
                    // below fails the work.
                    val host = (applicationContext as ReactApplication).reactHost
                    if (host == null) {
                        completer.set(Result.failure())
                        return@runOnUiThread
                    }
                    val ctx = host.currentReactContext
                    if (ctx != null) {
                        runTask(ctx, completer)
                    } else {
                        host.addReactInstanceEventListener(object : ReactInstanceEventListener {
                            override fun onReactContextInitialized(reactContext: ReactContext) {
                                // Removed at once so a later context reload doesn't start a second
                                // task on this completer.
                                host.removeReactInstanceEventListener(this)
                                // Starting a headless task takes the UI thread.
                                UiThreadUtil.runOnUiThread { runTask(reactContext, completer) }
                            }
                        })
                        // Without a start, no context would ever be created and the listener would
                        // never fire.
                        host.start()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "could not start the sweep task", e)
                    completer.set(Result.failure())
                }
            }
            // The lambda's return value only labels the future for debugging.
            WORK
        }

    private fun runTask(
        ctx: ReactContext,
        completer: CallbackToFutureAdapter.Completer<Result>,
    ) {
        val tasks = HeadlessJsTaskContext.getInstance(ctx)
        val finished = mutableSetOf<Int>()
        // -1 matches no task until startTask returns the real id.
        var id = -1

        // completer.set returns false once a result is set, so a second call has no effect.
        fun finish(): Boolean = completer.set(Result.success())

        val listener = object : HeadlessJsTaskEventListener {
            override fun onHeadlessJsTaskStart(taskId: Int) = Unit
            override fun onHeadlessJsTaskFinish(taskId: Int) {
                // Every id is recorded, since a finish can arrive before id is assigned.
                finished.add(taskId)
                // The work closes once THIS task is done, not at the first
                // finish event for any task.
                if (taskId == id) {
                    tasks.removeTaskEventListener(this)
                    finish()
                }
            }
        }

        tasks.addTaskEventListener(listener)
        val data = Arguments.createMap().apply {
            putString("reason", "job")
            // Tells the task whether the app is in the foreground.
            putBoolean("foreground", ctx.lifecycleState == LifecycleState.RESUMED)
        }
        id = tasks.startTask(
            HeadlessJsTaskConfig(TASK, data, TASK_TIMEOUT_MS, /* allowedInForeground */ true),
        )

        // A task that finished before the id was known is only recorded in
        // the set, so check it, or this worker never completes.
        if (finished.contains(id)) {
            tasks.removeTaskEventListener(listener)
            finish()
        }
    }
}
