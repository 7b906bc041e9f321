@file:JvmName("UpdateCheckWorkerKt")

package com.welromex.dbs.tv.data.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

private const val UNIQUE_WORK_NAME = "welromex-tv-app-update-check"

/**
 * Well above WorkManager's 15-minute minimum periodic interval.
 */
private const val PERIODIC_INTERVAL_HOURS = 4L

private const val TAG = "UpdateCheckWorker"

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
