package com.welromex.dbs.tv.data.update

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.welromex.dbs.tv.WelromexTvApplication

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
                    Log.w("UpdateCheckWorker", "Periodic update check failed", err)
                    Result.retry()
                },
            )
    }
}
