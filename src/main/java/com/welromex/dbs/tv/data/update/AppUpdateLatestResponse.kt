/*
 * Serializable server reply for the latest-update request; toReleaseOrNull turns a successful
 * reply into an AppUpdateRelease, mapping snake_case JSON keys and defaulting absent optional
 * fields.
 */
package com.welromex.dbs.tv.data.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateLatestResponse(
    val success: Boolean,
    val version: String? = null,
    @SerialName("minimum_version") val minimumVersion: String? = null,
    val mandatory: Boolean = false,
    @SerialName("download_url") val downloadUrl: String? = null,
    val checksum: String? = null,
    @SerialName("file_size") val fileSize: Long? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("release_notes") val releaseNotes: List<String> = emptyList(),
    val error: String? = null
) {
    /**
     * Yields null when success is false or when version, downloadUrl or checksum is missing; a
     * missing fileSize becomes 0.
     */
    fun toReleaseOrNull(): AppUpdateRelease? {
        if (!success) return null
        // releaseDate and error are not carried into the release.
        return AppUpdateRelease(
            version = version ?: return null,
            minimumVersion = minimumVersion,
            mandatory = mandatory,
            downloadUrl = downloadUrl ?: return null,
            checksum = checksum ?: return null,
            fileSize = fileSize ?: 0L,
            releaseNotes = releaseNotes
        )
    }
}
