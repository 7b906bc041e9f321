package com.welromex.dbs.tv.data.repo

/**
 * branch and waitingTrackAudioUrl may be null.
 */
data class PickupBoardInfo(
    val restaurantName: String,
    val branch: String?,
    val waitingTrackAudioUrl: String?,
    /** Language codes used for announcements. */
    val announceLanguages: List<String>,
)
