/*
 * Sign-in state of the TV: unknown, signed out, or signed in with restaurant details.
 */
package com.welromex.dbs.tv.data.repo

sealed interface TvAuthState {
    data object Unknown : TvAuthState

    data object SignedOut : TvAuthState

    data class SignedIn(
        val kind: String,
        val restaurantName: String,
        val restaurantBranch: String?,
    ) : TvAuthState
}
