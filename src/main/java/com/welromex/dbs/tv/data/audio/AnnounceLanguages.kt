package com.welromex.dbs.tv.data.audio

/**
 * The languages announcements can be spoken in, by code, with the English name shown to operators.
 */
object AnnounceLanguages {

    private val labels = linkedMapOf(
        "en" to "English",
        "es" to "Spanish",
        "pt" to "Portuguese",
        "fr" to "French",
        "de" to "German",
        "it" to "Italian",
        "nl" to "Dutch",
        "pl" to "Polish",
        "ro" to "Romanian",
        "ru" to "Russian",
        "uk" to "Ukrainian",
        "tr" to "Turkish",
        "ar" to "Arabic",
        "hi" to "Hindi",
        "zh" to "Chinese",
        "ja" to "Japanese",
        "ko" to "Korean",
    )

    fun isSupported(code: String): Boolean = code in labels

    /** The language's name, or the code itself when it is not one of ours. */
    fun labelFor(code: String): String = labels[code] ?: code

    /** Supported codes only, each once, in the order given. */
    fun sanitise(codes: List<String>): List<String> = codes.filter { isSupported(it) }.distinct()
}
