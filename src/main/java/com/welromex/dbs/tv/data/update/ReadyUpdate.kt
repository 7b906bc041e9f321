package com.welromex.dbs.tv.data.update

import java.io.File

/**
 * A release together with its downloaded installer file.
 */
data class ReadyUpdate(
    val release: AppUpdateRelease,
    val apkFile: File,
    val mandatory: Boolean,
)
