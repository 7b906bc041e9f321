package com.welromex.dbs.tv.data.update

/**
 * A release announced by the server's app-update manifest.
 */
data class AppUpdateRelease(
    val version: String,
    val minimumVersion: String?,
    val mandatory: Boolean,
    val downloadUrl: String,
    val checksum: String,
    val fileSize: Long,
    val releaseNotes: List<String>,
)
