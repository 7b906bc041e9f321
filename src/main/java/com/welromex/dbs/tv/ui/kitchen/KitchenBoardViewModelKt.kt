package com.welromex.dbs.tv.ui.kitchen

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Emits the current epoch-millis once a second so elapsed timers re-render live. */
internal val clockTick: Flow<Long> = flow {
    while (true) {
        emit(System.currentTimeMillis())
        // Delay follows emit, so the first timestamp arrives without waiting.
        delay(1_000L)
    }
}
