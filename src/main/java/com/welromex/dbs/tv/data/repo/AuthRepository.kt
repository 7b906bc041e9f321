/*
 * Keeps the TV's sign-in state in a StateFlow that is seeded from the token store at construction
 * and updated after a pairing exchange, a logout or a forced-logout event. The pairing calls go
 * through the plain API, while the session and logout calls use the authenticated API. A pairing
 * flow calls startPairing, then polls pairingStatus, then calls exchangePairing with the confirmed
 * code.
 */
package com.welromex.dbs.tv.data.repo

import android.os.Build
import com.welromex.dbs.tv.data.SessionEvents
import com.welromex.dbs.tv.data.TokenStore
import com.welromex.dbs.tv.data.network.DeviceApi
import com.welromex.dbs.tv.data.network.DeviceSessionResponse
import com.welromex.dbs.tv.data.network.PairExchangeRequest
import com.welromex.dbs.tv.data.network.PairStartRequest
import com.welromex.dbs.tv.data.network.PairStartResponse
import com.welromex.dbs.tv.data.network.PairStatusResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AuthRepository(
    private val tokenStore: TokenStore,
    private val plainDeviceApi: DeviceApi,
    private val authenticatedDeviceApi: DeviceApi,
    private val appScope: CoroutineScope,
) {
    private val _state = MutableStateFlow<TvAuthState>(TvAuthState.Unknown)
    val state: StateFlow<TvAuthState> = _state.asStateFlow()

    init {
        restoreFromStorage()
        appScope.launch {
            // This collector runs for as long as appScope does, and each forced-logout emission
            // sets SignedOut here without clearing the token store.
            SessionEvents.forceLogout.collect {
                _state.value = TvAuthState.SignedOut
            }
        }
    }

    private fun restoreFromStorage() {
        // A missing kind or restaurant name becomes an empty string, while the branch stays
        // nullable.
        _state.value = if (tokenStore.isSignedIn) {
            TvAuthState.SignedIn(
                kind = tokenStore.kind.orEmpty(),
                restaurantName = tokenStore.restaurantName.orEmpty(),
                restaurantBranch = tokenStore.restaurantBranch,
            )
        } else {
            TvAuthState.SignedOut
        }
    }

    /** Request a new pairing code from the server. */
    suspend fun startPairing(kind: String): Result<PairStartResponse> =
        runCatching {
            // The platform is sent as, for example, "Android TV 12", built from
            // Build.VERSION.RELEASE.
            plainDeviceApi.pairStart(PairStartRequest(kind = kind, platform = "Android TV ${Build.VERSION.RELEASE}"))
        }

    /** Poll the pairing status once. */
    suspend fun pairingStatus(pairingId: String): Result<PairStatusResponse> =
        runCatching { plainDeviceApi.pairStatus(pairingId) }

    /** Exchange a confirmed code for tokens, persist them and switch to SignedIn. */
    suspend fun exchangePairing(pairingId: String, code: String): Result<Unit> =
        runCatching {
            val res = try {
                plainDeviceApi.pairExchange(PairExchangeRequest(pairingId = pairingId, code = code))
            } catch (e: HttpException) {
                // A 403 on exchange becomes PairingDisabledException and other HTTP errors are
                // rethrown unchanged; runCatching turns either into a failed Result.
                if (e.code() == 403) throw PairingDisabledException()
                throw e
            }

            tokenStore.saveSession(
                accessToken = res.accessToken,
                refreshToken = res.refreshToken,
                deviceId = res.deviceId,
                kind = res.kind,
                restaurantName = res.restaurant.name,
                branch = res.restaurant.branch,
            )
            // Re-reading storage instead of building the state from res makes the emitted state
            // match what a restart would restore.
            restoreFromStorage()
        }

    suspend fun fetchDeviceSession(): Result<DeviceSessionResponse> =
        runCatching { authenticatedDeviceApi.session() }

    suspend fun logout() {
        // A failed server logout is swallowed, so the local tokens are still cleared and the state
        // still becomes SignedOut.
        runCatching { authenticatedDeviceApi.logout() }
        tokenStore.clear()
        _state.value = TvAuthState.SignedOut
    }
}
