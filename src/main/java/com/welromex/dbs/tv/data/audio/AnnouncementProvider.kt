package com.welromex.dbs.tv.data.audio

/**
 * Where an attempt's audio actually came from.
 */
enum class AnnouncementProvider {
    /** The device's own voice. */
    DEVICE_VOICE,

    /** A previously saved clip, replayed. */
    CACHED_CLIP,

    /** Audio provided by the server. */
    SERVER_AUDIO,
}
