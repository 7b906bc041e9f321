package com.welromex.dbs.tv.data.audio

/**
 * What the device voice can do for one language.
 */
enum class VoiceAvailability {
    /** A voice for the language is installed and ready. */
    AVAILABLE,

    /** The engine knows the language but its voice data is not installed. */
    MISSING_DATA,

    /** The engine cannot speak the language. */
    NOT_SUPPORTED,

    /** The speech engine did not start (yet), so nothing can be said. */
    NOT_READY,
}
