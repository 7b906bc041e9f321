/*
 * Starts MainActivity signed out and checks three things: the kind-picker question is shown, the
 * window keeps the screen on, and exactly one periodic update check is enqueued under its unique
 * work name with a connected network required.
 */
package com.welromex.dbs.tv

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The app starts signed out on the kind picker and schedules its update checks. */
@RunWith(AppTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheKindPickerWithTheScreenOnAndThePeriodicUpdateCheckEnqueued() {
        compose.onNodeWithText("What is this screen for?").assertExists()
        val flags = compose.activity.window.attributes.flags
        // Tests the flag bit itself, so other window flags do not affect the result.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        val work = WorkManager.getInstance(compose.activity)
            .getWorkInfosForUniqueWork("welromex-tv-app-update-check").get()
        assertEquals(1, work.size)
        assertEquals(WorkInfo.State.ENQUEUED, work[0].state)
        assertEquals(NetworkType.CONNECTED, work[0].constraints.requiredNetworkType)
    }
}
