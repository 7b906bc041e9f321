package com.welromex.dbs.tv.domain

/** First token of a display name, or the trimmed name when there is no token. */
fun firstName(fullName: String): String {
    val trimmed = fullName.trim()
    // An empty or blank name yields an empty string.
    return trimmed.split(Regex("\\s+")).firstOrNull { it.isNotEmpty() } ?: trimmed
}
