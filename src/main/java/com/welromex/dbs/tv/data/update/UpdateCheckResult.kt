package com.welromex.dbs.tv.data.update

/**
 * Outcome of a server update check.
 */
sealed interface UpdateCheckResult {
    /** Nothing to install. */
    data object NoUpdate : UpdateCheckResult

    /** A release the user may install or defer. */
    data class Optional(val release: AppUpdateRelease) : UpdateCheckResult

    /** A release that must be installed. */
    data class Mandatory(val release: AppUpdateRelease) : UpdateCheckResult

    /** The update check itself could not be completed. */
    data object CheckFailed : UpdateCheckResult
}
