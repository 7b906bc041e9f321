package com.welromex.dbs.tv

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.welromex.dbs.tv.di.AppContainer
import kotlinx.coroutines.runBlocking

/** The container the running WelromexTvApplication built. */
fun appContainer(): AppContainer =
    ApplicationProvider.getApplicationContext<WelromexTvApplication>().container

/** Pairs the app as [kind] through its own AuthRepository, confirmed on the stand-in's side. */
fun pairAs(kind: String): AppContainer {
    val container = appContainer()
    runBlocking {
        val start = container.authRepository.startPairing(kind).getOrThrow()
        TestBackend.backend.confirmPairing(start.code)
        container.authRepository.exchangePairing(start.pairingId, start.code).getOrThrow()
    }
    return container
}

/** Waits (idling the main looper) until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
