package com.welromex.dbs.tv.data.update

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.welromex.dbs.tv.WelromexTvApplication
import java.util.concurrent.TimeUnit

private const val UNIQUE_WORK_NAME = "welromex-tv-app-update-check"

/**
 * Well above WorkManager's 15-minute minimum periodic interval.
 */
private const val PERIODIC_INTERVAL_HOURS = 4L

private const val TAG = "UpdateCheckWorker"

/**
 * Runs the update check in the background via the application's update manager.
 * Scheduled by [schedulePeriodicUpdateChecks]. A failed check is retried by
 * WorkManager; without the application container the work fails.
 */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A wrong application type ends with failure, which WorkManager does not retry.
        val application = applicationContext as? WelromexTvApplication
            ?: return Result.failure()

        // Whatever checkAndPrepare returns counts as success; only a thrown error leads to a retry
        // with WorkManager's backoff.
        return runCatching { application.container.updateManager.checkAndPrepare() }
            .fold(
                onSuccess = { Result.success() },
                onFailure = { err ->
                    Log.w(TAG, "Periodic update check failed", err)
                    Result.retry()
                },
            )
    }
}

/**
 * Enqueues the recurring update check, keeping an already-scheduled one.
 */
fun schedulePeriodicUpdateChecks(context: Context) {
    val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(
        PERIODIC_INTERVAL_HOURS, TimeUnit.HOURS
    )
        // Only runs while a network connection is available.
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .build()

    // KEEP leaves existing work untouched, so repeated calls keep the running period, and later
    // interval or constraint changes do not reach already-enqueued work.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        UNIQUE_WORK_NAME,
        ExistingPeriodicWorkPolicy.KEEP,
        request,
    )
}
