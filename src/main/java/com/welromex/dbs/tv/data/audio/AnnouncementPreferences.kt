/*
 * Keeps the announcement settings in a private SharedPreferences store and mirrors them in a
 * StateFlow. Every setter runs through write, which applies the edit and then re-reads the whole
 * store. The flow therefore holds the values as read back, with unsupported languages dropped and
 * volume clamped.
 */
package com.welromex.dbs.tv.data.audio

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The control surface's persisted announcement settings.
 */
class AnnouncementPreferences(context: Context) {

    private val prefs =
        context.applicationContext.getSharedPreferences("welromex_announcements", Context.MODE_PRIVATE)

    /**
     * Seeded from storage at construction. This only works because prefs is declared above, since
     * properties initialise in order.
     */
    private val _state = MutableStateFlow(read())

    /** Only moves when a setting is written here. */
    val state: StateFlow<AnnouncementSettings> = _state.asStateFlow()

    val current: AnnouncementSettings get() = _state.value

    private fun read(): AnnouncementSettings {
        // A stored code that is no longer supported reads as null, meaning follow the restaurant;
        // a stored volume of 1.4 reads as 1.0.
        val language = prefs.getString(KEY_LANGUAGE, null)
            ?.takeIf { AnnounceLanguages.isSupported(it) }
        val volume = prefs.getFloat(KEY_VOLUME, DEFAULT_VOLUME).coerceIn(0f, 1f)
        return AnnouncementSettings(
            languageOverride = language,
            volume = volume,
            muted = prefs.getBoolean(KEY_MUTED, false),
            autoAnnounce = prefs.getBoolean(KEY_AUTO, true),
        )
    }

    private fun write(block: SharedPreferences.Editor.() -> Unit) {
        val editor = prefs.edit()
        editor.block()
        editor.apply()
        // apply updates the in-memory values at once and writes to disk later, so this read
        // already sees the edit.
        _state.value = read()
    }

    /** Reset by passing null. */
    fun setLanguageOverride(code: String?) = write {
        // An unsupported code clears the key, the same as passing null.
        if (code != null && AnnounceLanguages.isSupported(code)) {
            putString(KEY_LANGUAGE, code)
        } else {
            remove(KEY_LANGUAGE)
        }
    }

    fun setVolume(volume: Float) = write { putFloat(KEY_VOLUME, volume.coerceIn(0f, 1f)) }

    fun setMuted(muted: Boolean) = write { putBoolean(KEY_MUTED, muted) }

    fun setAutoAnnounce(enabled: Boolean) = write { putBoolean(KEY_AUTO, enabled) }

    private companion object {
        const val KEY_LANGUAGE = "language_override"
        const val KEY_VOLUME = "volume"
        const val KEY_MUTED = "muted"
        const val KEY_AUTO = "auto_announce"

        const val DEFAULT_VOLUME = 1f
    }
}
