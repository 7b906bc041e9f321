package com.welromex.dbs.tv.domain

/** Single source of truth for the operator-facing thresholds. */
object DisplayRules {
    /** A ticket older than this turns amber. */
    const val WARN_AFTER_MINUTES: Int = 10

    /** A ticket older than this turns red. */
    const val LATE_AFTER_MINUTES: Int = 20

    /** Consecutive failed refreshes before the screen shows a visible "reconnecting" indicator. */
    const val CONSECUTIVE_FAILURE_THRESHOLD: Int = 3

    /** Default ring duration, in seconds. */
    const val DEFAULT_RING_SECONDS: Int = 30

    /** How often the pairing screen re-checks for approval. */
    const val PAIRING_POLL_INTERVAL_MS: Long = 3_000L

    /** Duration of the "READY" flash. */
    const val READY_FLASH_MS: Long = 2_800L
}
