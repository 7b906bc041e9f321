package com.welromex.dbs.tv.data.audio

/**
 * Operator-facing announcement settings.
 */
data class AnnouncementSettings(
    /**
     * When non-null, calls are spoken in this one language and the restaurant's own language
     * list is ignored. Null means "follow the restaurant".
     */
    val languageOverride: String?,

    /** 0..1. */
    val volume: Float,

    /** Deliberate silence in the room. */
    val muted: Boolean,

    /** Master switch for automatic announcements. */
    val autoAnnounce: Boolean,
) {
    /**
     * The languages a call should be spoken in, in order.
     *
     * The override collapses everything to one language; otherwise the restaurant's own list
     * is sanitised.
     */
    fun languagesFor(restaurantLanguages: List<String>): List<String> {
        // The override wins even over an empty restaurant list and is returned as a one-element
        // list, without sanitising.
        languageOverride?.let { return listOf(it) }
        return AnnounceLanguages.sanitise(restaurantLanguages)
    }
}
