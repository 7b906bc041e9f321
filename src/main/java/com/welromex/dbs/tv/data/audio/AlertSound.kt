package com.welromex.dbs.tv.data.audio

import com.welromex.dbs.tv.domain.DisplayRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The kitchen's new-order alert: the feed's audio looped for the feed's ring seconds.
 */
class AlertSound(
    private val clipPlayer: ClipPlayer,
    private val preferences: AnnouncementPreferences,
    private val scope: CoroutineScope,
) {
    private var ringJob: Job? = null

    /**
     * Rings [audioUrl] for [intervalSeconds] (DisplayRules.DEFAULT_RING_SECONDS when not positive),
     * replacing a ring in progress. Silent when muted; nothing without an audio URL.
     */
    @Synchronized
    fun ring(audioUrl: String?, intervalSeconds: Int) {
        stop()
        val settings = preferences.current
        if (audioUrl == null || settings.muted) return
        val seconds = if (intervalSeconds > 0) intervalSeconds else DisplayRules.DEFAULT_RING_SECONDS
        clipPlayer.startLoop(audioUrl, settings.volume)
        ringJob = scope.launch {
            delay(seconds * 1_000L)
            clipPlayer.stopLoop()
        }
    }

    @Synchronized
    fun stop() {
        ringJob?.cancel()
        ringJob = null
        clipPlayer.stopLoop()
    }
}
