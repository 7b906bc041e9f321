package com.welromex.dbs.tv

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welromex.dbs.tv.data.repo.TvAuthState
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Choosing the kind, pairing and signing out on a TV-sized screen (a phone-sized one leaves "Back" below the fold, out of a click's reach). */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class PairingTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val backend get() = TestBackend.backend

    /** Waits for [text], running the main looper's clock on (the status poll waits 3 s on Main). */
    private fun await(text: String) = idleUntil { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each poll first advances the main looper 200 ms, so a 3 s wait on Main passes after about 15
     * polls, well within the 15 s limit.
     */
    private fun idleUntil(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        condition()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The newest code the stand-in handed out, once it shows as "ABC-DEF". */
    private fun awaitCode(): String {
        idleUntil { backend.pendingPairingCodes().isNotEmpty() }
        // pendingPairingCodes keeps creation order, so last() is the newest; a code such as
        // "KMPQRT" is then awaited on screen as "KMP-QRT".
        return backend.pendingPairingCodes().last().also { await(it.chunked(3).joinToString("-")) }
    }

    @Test
    fun pickAKindGoBackThenPairIntoTheKitchenBoard() {
        click("Kitchen Display")
        val first = awaitCode()
        click("Back")
        await("What is this screen for?")

        click("Kitchen Display")
        // Back leaves the first code pending, so a count of two shows the new pairing exists
        // before awaitCode takes the last one.
        idleUntil { backend.pendingPairingCodes().size == 2 }
        val code = awaitCode()
        assertTrue(code != first)
        backend.confirmPairing(code)
        await("Sign out")
        compose.onNodeWithText("Kitchen").assertExists()
        compose.onNodeWithText("Stand-in Bistro").assertExists()
        assertEquals(TvAuthState.SignedIn("TV_KITCHEN", "Stand-in Bistro", "Main Street"), appContainer().authRepository.state.value)
    }

    @Test
    fun expiredCancelledDisabledAndFailedPairingsEachOfferAWayOn() {
        click("Pickup Board")
        backend.expirePairing(awaitCode())
        await("This code expired.")
        click("Get a new code")
        backend.cancelPairing(awaitCode())
        await("This code expired.")

        click("Get a new code")
        backend.setBoardEnabled("TV_PICKUP", false)
        backend.confirmPairing(awaitCode())
        await("This board has been disabled by the restaurant.")
        assertNull(appContainer().tokenStore.getAccessToken())
        backend.setBoardEnabled("TV_PICKUP", true)

        backend.intercept = { if (it.url.encodedPath == "/api/device/pair/start") MockResponse.Builder().code(500).build() else null }
        click("Try again")
        await("HTTP 500")
        backend.intercept = { null }
        click("Try again")
        backend.confirmPairing(awaitCode())
        await("Sign out")
        assertTrue(appContainer().tokenStore.isSignedIn)
    }

    @Test
    fun signOutFromTheBoardHeaderLogsOutAndReturnsToThePicker() {
        val paths = CopyOnWriteArrayList<String>()
        backend.intercept = { paths += "${it.method} ${it.url.encodedPath}"; null }
        val container = pairAs("TV_KITCHEN")
        await("Sign out")
        click("Sign out")
        await("Sign out of this board?")
        // The header button and the dialog's confirm both read "Sign out", so the match is
        // narrowed to the one inside the dialog.
        compose.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        await("What is this screen for?")
        assertTrue("POST /api/device/logout" in paths)
        assertNull(container.tokenStore.getAccessToken())
        assertNull(container.tokenStore.getRefreshToken())
    }
}
