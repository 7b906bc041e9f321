/*
 * Takes over the server end of the kitchen board's WebSocket. The intercept records each connect
 * ticket, upgrades the socket with the test's own listener, and counts kitchen-feed fetches,
 * answering them with 500 while failFeed is set. The test checks that PING gets PONG and that each
 * ORDERS_CHANGED causes exactly one refetch. It also checks that two failed refetches show no
 * banner but a third does, and that a closed socket reconnects with a new ticket and clears the
 * banner. The fields are shared with the server's threads, hence the concurrent list, atomic
 * counter and volatile fields.
 */
package com.welromex.dbs.tv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.MockResponse
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The kitchen board's live connection, with the WebSocket's server end held by the test. */
@RunWith(AppTestRunner::class)
class LiveConnectionTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * One entry per connect, in order; a reconnect must add a second, different ticket.
     */
    private val tickets = CopyOnWriteArrayList<String>()
    private val received = CopyOnWriteArrayList<String>()
    private val feeds = AtomicInteger()
    @Volatile private var failFeed = false
    @Volatile private var socket: WebSocket? = null

    private val server = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) { received += text }
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    @Test
    fun framesRefreshPingGetsPongFailuresShowTheBannerAndAClosedSocketReconnects() {
        TestBackend.backend.intercept = { r ->
            when (r.url.encodedPath) {
                "/api/ws/connect" -> {
                    tickets += r.url.queryParameter("ticket")!!
                    MockResponse.Builder().webSocketUpgrade(server).build()
                }
                "/api/device/tv/kitchen/orders" -> {
                    feeds.incrementAndGet()
                    if (failFeed) MockResponse.Builder().code(500).build() else null
                }
                else -> null
            }
        }
        pairAs("TV_KITCHEN")
        compose.waitForText("No tickets right now")
        waitFor { socket != null && feeds.get() == 1 }
        assertEquals(1, tickets.size)

        socket!!.send("""{"type":"PING"}""")
        waitFor { received == listOf("""{"type":"PONG"}""") }
        socket!!.send("""{"type":"ORDERS_CHANGED"}""")
        waitFor { feeds.get() == 2 }
        // The pause gives any second, unwanted refetch time to show before the count is checked to
        // still be 2.
        Thread.sleep(300)
        assertEquals(2, feeds.get())

        val banner = "Connection interrupted — reconnecting…"
        failFeed = true
        repeat(2) { socket!!.send("""{"type":"ORDERS_CHANGED"}""") }
        waitFor { feeds.get() == 4 }
        compose.waitForIdle()
        compose.onNodeWithText(banner).assertDoesNotExist()
        socket!!.send("""{"type":"ORDERS_CHANGED"}""")
        compose.waitForText(banner)

        failFeed = false
        val first = socket!!
        // Cleared first, so the wait below passes only once the reconnect's onOpen sets a new
        // socket.
        socket = null
        first.close(1000, "bye")
        waitFor { socket != null && tickets.size == 2 }
        assertNotEquals(tickets[0], tickets[1])
        waitFor { compose.onAllNodesWithText(banner).fetchSemanticsNodes().isEmpty() }
    }
}
