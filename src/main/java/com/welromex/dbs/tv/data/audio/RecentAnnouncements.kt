package com.welromex.dbs.tv.data.audio

import android.os.SystemClock

/**
 * Remembers which order and language pairs were announced lately, so one is not spoken twice.
 */
class RecentAnnouncements {

    /** Insertion order is announcement order, so the oldest entries come first. */
    private val announcedAt = object : LinkedHashMap<String, Long>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?) = size > MAX_ENTRIES
    }

    /** True, and the pair is marked, when it was not announced within the last [WINDOW_MS]. */
    @Synchronized
    fun markIfFresh(orderNumber: Int, lang: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        val times = announcedAt.values.iterator()
        while (times.hasNext() && now - times.next() >= WINDOW_MS) times.remove()
        val key = "$orderNumber/$lang"
        if (key in announcedAt) return false
        announcedAt[key] = now
        return true
    }

    private companion object {
        const val WINDOW_MS = 10 * 60_000L
        const val MAX_ENTRIES = 200
    }
}
