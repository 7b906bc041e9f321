package com.welromex.dbs.tv.data.audio

/**
 * Log tag; at 19 characters it fits Android's 23-character limit.
 */
private const val TAG = "AnnouncementService"
