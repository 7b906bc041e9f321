package com.welromex.dbs.tv

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import com.welromex.dbs.tv.stub.StandInBackend
import com.welromex.dbs.tv.ui.pickup.PickupBoardViewModel
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** The board gate and the Pickup Board on the stand-in's feed. */
@RunWith(AppTestRunner::class)
class PickupBoardTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val backend get() = TestBackend.backend

    @Test
    fun switchedOffBoardShowsTheDisabledSplashAndComesBackWithoutARestart() {
        // The gate's first check runs only once the main looper composes the signed-in board.
        pairAs("TV_PICKUP")
        backend.setBoardEnabled("TV_PICKUP", false)
        compose.waitForText("Pickup Board has been turned off by the restaurant", substring = true)
        compose.onNodeWithText("This board has been disabled").assertExists()
        compose.onNodeWithText("Sign out").assertExists()

        backend.setBoardEnabled("TV_PICKUP", true)
        // Advances the compose test clock 5.1 s so the board's next check can run and leave the
        // splash.
        compose.mainClock.advanceTimeBy(5_100)
        compose.waitForText("No orders right now")
    }

    @Test
    fun feedShowsZonesAndANewlyReadyOrderFlashesAndIsAnnouncedThenTheDisabledNotice() {
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en"))
        // With English marked available and init reported as successful, the shadow can record
        // what the app speaks.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val ana = backend.addOrder("Ana", listOf(StandInBackend.Item("Burger")))
        val ben = backend.addOrder("Ben", listOf(StandInBackend.Item("Fries")))
        backend.setOrderStatus(ana, "PREPARING")
        backend.setOrderStatus(ben, "READY")
        pairAs("TV_PICKUP")
        compose.waitForText("BEN")
        for (text in listOf("#$ana", "$ben", "PREPARING", "READY TO COLLECT", "Stand-in Bistro", "Main Street")) {
            compose.onNodeWithText(text).assertExists()
        }

        // Ben was ready when the board opened: neither flashed nor announced; Ana is.
        backend.setOrderStatus(ana, "READY")
        compose.waitForText("ANA")
        compose.onNodeWithText("#$ana").assertDoesNotExist()
        val viewModel = ViewModelProvider(compose.activity)[PickupBoardViewModel::class.java]
        assertEquals(setOf(ana), viewModel.uiState.value.justReadyOrderNumbers)
        compose.waitUntil(10_000) { tts.lastSpokenText != null }
        assertEquals("Order $ana for Ana is ready", tts.spokenTextList.first())
        // The flash is still set after 2.7 s of main-looper time and gone after a further 0.2 s.
        ShadowLooper.idleMainLooper(2_700, TimeUnit.MILLISECONDS)
        assertEquals(setOf(ana), viewModel.uiState.value.justReadyOrderNumbers)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(emptySet<Int>(), viewModel.uiState.value.justReadyOrderNumbers)

        backend.setBoardEnabled("TV_PICKUP", false)
        compose.waitForText("Ask the restaurant to turn Pickup Board back on", substring = true)
    }
}
