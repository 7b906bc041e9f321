package com.welromex.dbs.tv.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.LifecycleStartEffect

/**
 * Calls [start] while the screen is visible (its lifecycle owner is started) and [stop] when it
 * stops or the screen leaves composition; a stop always follows a start.
 */
@Composable
fun PollWhileVisible(start: () -> Unit, stop: () -> Unit) {
    val currentStart by rememberUpdatedState(start)
    val currentStop by rememberUpdatedState(stop)
    LifecycleStartEffect(Unit) {
        currentStart()
        onStopOrDispose { currentStop() }
    }
}
