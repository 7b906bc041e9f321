/*
 * Keeps the paired device's tokens, device id, board kind and restaurant in one private
 * SharedPreferences file. Pairing writes all of them through saveSession, a refresh rewrites only
 * the two tokens through saveTokens, and clear wipes the file. Every getter reads the file again,
 * so it sees the latest write.
 */
package com.welromex.dbs.tv.data

import android.content.Context
import androidx.core.content.edit

/**
 * The device's session (tokens and the restaurant it is paired to), kept in SharedPreferences so
 * a paired TV survives a restart.
 */
class TokenStore(context: Context) {

    private val prefs =
        context.applicationContext.getSharedPreferences("welromex_session", Context.MODE_PRIVATE)

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH, null)

    /**
     * Only the access token counts here: a stored session without one reads as signed out,
     * whatever else is kept.
     */
    val isSignedIn: Boolean get() = getAccessToken() != null

    val kind: String? get() = prefs.getString(KEY_KIND, null)

    val restaurantName: String? get() = prefs.getString(KEY_RESTAURANT, null)

    val restaurantBranch: String? get() = prefs.getString(KEY_BRANCH, null)

    /**
     * commit = true writes to disk before returning, so a restart right after pairing keeps the
     * session; a null branch removes its key.
     */
    fun saveSession(
        accessToken: String,
        refreshToken: String,
        deviceId: String,
        kind: String,
        restaurantName: String,
        branch: String?,
    ) = prefs.edit(commit = true) {
        putString(KEY_ACCESS, accessToken)
        putString(KEY_REFRESH, refreshToken)
        putString(KEY_DEVICE, deviceId)
        putString(KEY_KIND, kind)
        putString(KEY_RESTAURANT, restaurantName)
        putString(KEY_BRANCH, branch)
    }

    /** Replaces the tokens after a refresh; the restaurant and kind stay. */
    fun saveTokens(accessToken: String, refreshToken: String) = prefs.edit(commit = true) {
        putString(KEY_ACCESS, accessToken)
        putString(KEY_REFRESH, refreshToken)
    }

    fun clear() = prefs.edit(commit = true) { clear() }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_DEVICE = "device_id"
        const val KEY_KIND = "kind"
        const val KEY_RESTAURANT = "restaurant_name"
        const val KEY_BRANCH = "restaurant_branch"
    }
}
