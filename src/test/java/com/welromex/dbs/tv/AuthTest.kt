/*
 * Tests pairing, token refresh and sign-out against TestBackend. Each test pairs through pairAs,
 * then changes the backend's answers with intercept or revokeAccessTokens and watches the
 * container's token store and auth state. answer swaps in an intercept that fails one path with a
 * fixed code and counts how often it was hit.
 */
package com.welromex.dbs.tv

import androidx.test.core.app.ApplicationProvider
import com.welromex.dbs.tv.data.repo.TvAuthState
import com.welromex.dbs.tv.di.AppContainer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mockwebserver3.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Staying paired, token refresh and sign-out through the AuthRepository, TokenStore and clients that AppContainer joins. */
@RunWith(AppTestRunner::class)
class AuthTest {
    private val backend get() = TestBackend.backend
    private val refreshPath = "/api/device/token/refresh"

    /**
     * It replaces any earlier intercept and answers only an exact path match; every other path
     * falls through to the default backend. The counter it returns is the same one it increments.
     */
    private fun answer(path: String, code: Int, count: AtomicInteger = AtomicInteger()) = count.also {
        backend.intercept = { r -> if (r.url.encodedPath == path) MockResponse.Builder().code(code).build().also { count.incrementAndGet() } else null }
    }

    @Test
    fun aPairedTvRestartsSignedInWithItsRestaurantKindAndTokens() {
        val first = pairAs("TV_PICKUP")
        val restarted = AppContainer(ApplicationProvider.getApplicationContext())
        assertEquals(TvAuthState.SignedIn("TV_PICKUP", "Stand-in Bistro", "Main Street"), restarted.authRepository.state.value)
        assertEquals(first.tokenStore.getAccessToken(), restarted.tokenStore.getAccessToken())
        assertEquals("TV_PICKUP", runBlocking { restarted.authRepository.fetchDeviceSession() }.getOrThrow().kind)
    }

    @Test
    fun a401IsRefreshedOnceAndRetriedWithTheNewTokenButNeverTwice() {
        val container = pairAs("TV_KITCHEN")
        val old = container.tokenStore.getAccessToken()
        val seen = CopyOnWriteArrayList<String>()
        backend.intercept = { if (it.url.encodedPath.startsWith("/api/device/")) seen += "${it.url.encodedPath} ${it.headers["Authorization"]}"; null }
        // Revoking the tokens makes the next session call fail with 401, which starts the refresh.
        backend.revokeAccessTokens()
        assertTrue(runBlocking { container.authRepository.fetchDeviceSession() }.isSuccess)
        val new = container.tokenStore.getAccessToken()
        assertNotEquals(old, new)
        // The expected order is: the first call with the old token, the refresh sent with no
        // Authorization header, then the single retry with the new token.
        assertEquals(listOf("/api/device/session Bearer $old", "$refreshPath null", "/api/device/session Bearer $new"), seen)

        // A retried call that is refused again is not refreshed again.
        val sessions = answer("/api/device/session", 401)
        assertTrue(runBlocking { container.authRepository.fetchDeviceSession() }.isFailure)
        // Two hits means the first call plus one retry. The retry's 401 does not lead to another
        // refresh.
        assertEquals(2, sessions.get())
    }

    @Test
    fun aRefusedRefreshClearsTheTokensAndSignsOut() {
        val container = pairAs("TV_KITCHEN")
        val refreshes = answer(refreshPath, 401)
        backend.revokeAccessTokens()
        assertTrue(runBlocking { container.authRepository.fetchDeviceSession() }.isFailure)
        assertEquals(1, refreshes.get())
        assertNull(container.tokenStore.getAccessToken())
        assertNull(container.tokenStore.getRefreshToken())
        // The state change is awaited with a timeout rather than read at once, because it is
        // expected to arrive through the flow after the call returns.
        runBlocking { withTimeout(5_000) { container.authRepository.state.first { it == TvAuthState.SignedOut } } }
    }

    @Test
    fun logoutClearsTheSessionEvenWhenTheServerFails() {
        val container = pairAs("TV_PICKUP")
        val logouts = answer("/api/device/logout", 500)
        runBlocking { container.authRepository.logout() }
        assertEquals(1, logouts.get())
        assertEquals(TvAuthState.SignedOut, container.authRepository.state.value)
        assertNull(container.tokenStore.getAccessToken())
        // The restaurant kind is cleared along with the tokens, even though the server answered
        // 500.
        assertNull(container.tokenStore.kind)
    }
}
