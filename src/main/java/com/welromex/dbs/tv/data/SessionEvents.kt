package com.welromex.dbs.tv.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** App-wide session events raised outside any screen (from OkHttp's authenticator thread). */
object SessionEvents {
    private val _forceLogout = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits when the session can no longer be refreshed and the TV must pair again. */
    val forceLogout: SharedFlow<Unit> = _forceLogout

    fun emitForceLogout() {
        _forceLogout.tryEmit(Unit)
    }
}
