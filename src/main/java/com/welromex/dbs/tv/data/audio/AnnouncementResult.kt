package com.welromex.dbs.tv.data.audio

/**
 * The outcome of speaking one table in one language.
 */
sealed interface AnnouncementResult {
    /** The language this attempt was for. */
    val lang: String

    /** Audio played; [provider] says where it came from. */
    data class Spoke(override val lang: String, val provider: AnnouncementProvider) :
        AnnouncementResult

    /** No voice for [lang]; [canInstall] is true when one could be installed. */
    data class NoVoice(override val lang: String, val canInstall: Boolean) : AnnouncementResult

    /** Deliberate silence: announcements are muted. */
    data class Muted(override val lang: String) : AnnouncementResult

    /** The server could not provide audio; [httpCode] is null when it could not be reached. */
    data class ServerUnavailable(override val lang: String, val httpCode: Int?) : AnnouncementResult

    /** Unexpected failure, with a [reason] shown to the user. */
    data class Failed(override val lang: String, val reason: String) : AnnouncementResult

    /** True when this attempt actually produced sound. */
    val spoke: Boolean get() = this is Spoke

    /**
     * A plain-language status line for the UI.
     */
    fun describe(): String {
        // Resolved up front for every branch, even Muted, which does not use it.
        val language = AnnounceLanguages.labelFor(lang)
        return when (val self = this) {
            is Spoke -> when (self.provider) {
                // No else branch, so a new provider will not compile until it gets its own line
                // here.
                AnnouncementProvider.DEVICE_VOICE ->
                    "Announcement playing — $language (device voice)"
                AnnouncementProvider.CACHED_CLIP ->
                    "Announcement playing — $language (saved clip)"
                AnnouncementProvider.SERVER_AUDIO ->
                    "Announcement playing — $language (server audio)"
            }
            is NoVoice -> if (self.canInstall) {
                "No $language voice installed on this device"
            } else {
                "This device cannot speak $language"
            }
            is Muted -> "Announcements are muted"
            is ServerUnavailable -> when (self.httpCode) {
                // Only 503 and 502 get their own wording; any other code is shown as its number,
                // so 404 gives "Server returned 404 for … audio".
                503 -> "Announcement audio is not configured on the server"
                502 -> "The server could not produce $language audio"
                null -> "Could not reach the server for $language audio"
                else -> "Server returned ${self.httpCode} for $language audio"
            }
            is Failed -> "Announcement failed — ${self.reason}"
        }
    }
}
