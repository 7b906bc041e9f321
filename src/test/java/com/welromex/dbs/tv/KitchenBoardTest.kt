package com.welromex.dbs.tv

import android.media.MediaPlayer
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welromex.dbs.tv.domain.TicketUrgency.LATE
import com.welromex.dbs.tv.domain.TicketUrgency.NORMAL
import com.welromex.dbs.tv.domain.TicketUrgency.WARN
import com.welromex.dbs.tv.domain.urgencyOf
import com.welromex.dbs.tv.stub.StandInBackend.Item
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

/** The Kitchen Display in MainActivity, fed by the stand-in backend. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp")
class KitchenBoardTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val backend get() = TestBackend.backend

    /** A card is one merged node; its order number is one of its texts. */
    private fun card(n: Int) = hasText("#$n")
    private fun shown(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(10_000) { shown(m) }
    /** MediaPlayer work is posted to the main looper, which waitUntil alone does not run. */
    private fun idleUntil(millis: Long, condition: () -> Boolean) =
        compose.waitUntil(millis) { ShadowLooper.idleMainLooper(); condition() }
    private fun bounds(n: Int) = compose.onNode(card(n)).fetchSemanticsNode().boundsInRoot

    /** 0 New, 1 Cooking, 2 Ready: the last lane whose title starts left of the card's centre. */
    private fun laneOf(n: Int): Int = listOf("New", "Cooking", "Ready")
        .count { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left <= bounds(n).center.x } - 1

    /**
     * The extra 5 seconds keeps the elapsed time past the whole minute, so 25 becomes 1505 s and
     * shows as "25m".
     */
    private fun order(n: Int, status: String, minutesAgo: Long) =
        """{"id":"o$n","orderNumber":$n,"status":"$status","type":"DINE_IN","customerName":"Ana Lopez","tableLabel":"T4",
        "placedAt":"${Instant.now().minusSeconds(minutesAgo * 60 + 5)}","items":[{"id":"i$n","name":"Burger","quantity":2,
        "variantName":"Large","addOns":["Cheese"],"note":"no onion"}]}"""

    @Test
    fun ticketsLandInTheirLanesOldestFirstWithElapsedTimeAndUrgencyAndA403ShowsTheDisabledNotice() {
        // The feed holds two PLACED tickets, one PREPARING and one READY, with a 6-second ring
        // length.
        val feed = """{"orders":[${order(1, "PLACED", 3)},${order(2, "PLACED", 25)},${order(3, "PREPARING", 12)},
            ${order(4, "READY", 1)}],"kitchenOrderRingSeconds":6}"""
        backend.intercept = { r ->
            if (r.url.encodedPath.endsWith("kitchen/orders")) MockResponse.Builder().body(feed).build() else null
        }
        pairAs("TV_KITCHEN")
        waitFor(card(4))
        compose.onNode(card(2) and hasText("25m") and hasText("Dine in · T4 · Ana") and hasText("2× Burger") and
            hasText("Large") and hasText("+ Cheese") and hasText("no onion") and hasText("Accept")).assertExists()
        compose.onNode(card(3) and hasText("12m") and hasText("Mark ready")).assertExists()
        compose.onNode(card(1) and hasText("3m")).assertExists()
        // PLACED tickets go to New, PREPARING to Cooking and READY to Ready.
        assertEquals(listOf(0, 0, 1, 2), (1..4).map(::laneOf))
        // Ticket 2 was placed 25 minutes ago and ticket 1 three minutes ago, so ticket 2 comes
        // first: higher up, or further left on the same row.
        assertTrue("oldest first", compareValuesBy(bounds(2), bounds(1), { it.top }, { it.left }) < 0)

        // Colours are not in semantics: the card's urgency rule on the feed's tickets, amber at 10, red at 20 min.
        val tickets = appContainer().kitchenRepository.tickets.value!!.sortedBy { it.orderNumber }
        // At 3, 25, 12 and 1 minutes, the urgencies are NORMAL, LATE, WARN and NORMAL.
        assertEquals(listOf(NORMAL, LATE, WARN, NORMAL), tickets.map { urgencyOf(it) })
        // The edges fall exactly at 600 and 1200 seconds: 599 s is NORMAL, 600 s is WARN, 1199 s
        // is WARN and 1200 s is LATE.
        assertEquals(listOf(NORMAL, WARN, WARN, LATE),
            listOf(599L, 600, 1199, 1200).map { urgencyOf(tickets[0], tickets[0].placedAt.plusSeconds(it)) })

        backend.intercept = { null }
        backend.setBoardEnabled("TV_KITCHEN", false)
        compose.waitForText("Ask the restaurant to turn Kitchen Display back on", substring = true)
        compose.onNodeWithText("This board has been disabled").assertExists()
        backend.setBoardEnabled("TV_KITCHEN", true)
        compose.waitForText("No tickets right now")
    }

    @Test
    fun advancingSendsTheNextStatusAFailedUpdateShowsItsErrorAndCancelAsksFirst() {
        val patches = CopyOnWriteArrayList<String>()
        // The sixth path segment of the PATCH URL is the order id, so each entry reads "<id>
        // <body>".
        val record: (RecordedRequest) -> MockResponse? = { r ->
            if (r.method == "PATCH") patches += "${r.url.pathSegments[5]} ${r.body?.utf8()}"
            null
        }
        backend.intercept = record
        pairAs("TV_KITCHEN")
        backend.addOrder("Ana Lopez", listOf(Item("Burger", 2)), tableLabel = "T4")
        backend.addOrder("Bo", listOf(Item("Fries")))
        // Before each click, the test checks the label and the lane. An ACCEPTED ticket already
        // sits in Cooking, so "Start cooking" and "Mark ready" are both clicked in lane 1.
        for ((label, lane) in listOf("Accept" to 0, "Start cooking" to 1, "Mark ready" to 1)) {
            waitFor(card(1) and hasText(label))
            assertEquals(lane, laneOf(1))
            compose.onNode(card(1)).performClick()
        }
        compose.waitUntil(10_000) { laneOf(1) == 2 }

        backend.intercept = { r -> if (r.method == "PATCH") MockResponse.Builder().code(500).build() else null }
        compose.onNode(card(2)).performClick()
        compose.waitForText("500", substring = true)
        // The failed update leaves ticket 2 in New, with the error text on screen until Dismiss is
        // clicked.
        assertEquals(0, laneOf(2))
        compose.onNodeWithText("Dismiss").performClick()
        compose.onAllNodesWithText("500", substring = true).assertCountEquals(0)
        compose.onNodeWithText("Dismiss").assertDoesNotExist()

        backend.intercept = record
        compose.onNode(card(1)).performClick() // READY has no next step: nothing is sent
        // The confirmation names order #2, which shows that the first Cancel in node order belongs
        // to ticket 2.
        compose.onAllNodesWithText("Cancel")[0].performClick()
        compose.onNodeWithText("Cancel order #2?").assertExists()
        compose.onNodeWithText("Cancel order").performClick()
        compose.waitUntil(10_000) { !shown(card(2)) }
        val steps = listOf("ACCEPTED", "PREPARING", "READY").map { """ord-1 {"status":"$it"}""" }
        // Exactly four PATCHes were sent: none for the failed call, since record was not installed
        // then, and none for the click on the READY card.
        assertEquals(steps + """ord-2 {"status":"CANCELLED"}""", patches)
    }

    @Test
    fun aTicketNewlyInCookingRingsUnlessThisTvAdvancedItAndTheRingStopsOnceNoneIsAccepted() {
        val players = CopyOnWriteArrayList<Pair<MediaPlayer, ShadowMediaPlayer>>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { mp, shadow -> players += mp to shadow }
        // Already cooking when the board opens: it rings for no one.
        backend.addOrder("Dee", listOf(Item("Tea")))
        // Order 1 is cooking before the board opens, so seeing it never rings.
        backend.setOrderStatus(1, "PREPARING")
        pairAs("TV_KITCHEN")
        backend.addOrder("Ana", listOf(Item("Burger")))
        backend.addOrder("Bo", listOf(Item("Fries")))
        waitFor(card(3))

        backend.setOrderStatus(2, "ACCEPTED")
        // Order 2 is accepted by the backend, not by this TV, so the board rings: a single looping
        // player on the feed's alert URL.
        idleUntil(10_000) { players.any { it.second.state == State.STARTED } }
        val (player, ring) = players.single()
        assertTrue(player.isLooping)
        assertEquals(DataSource.toDataSource("${TestBackend.url}media/kitchen-alert.wav"), ring.dataSource)
        // Well before the feed's 6 ring seconds run out.
        backend.setOrderStatus(2, "PREPARING")
        // The ring must end within 4 s, before its 6 seconds run out, so it ends because no
        // accepted ticket is left.
        idleUntil(4_000) { ring.state == State.END }

        backend.addOrder("Cy", listOf(Item("Soup")))
        backend.setOrderStatus(4, "ACCEPTED")
        idleUntil(10_000) { players.size == 2 && players[1].second.state == State.STARTED }
        compose.onNodeWithText("Silence alert").performClick()
        // Silence alert stops the second ring while order 4 is still accepted.
        idleUntil(4_000) { players[1].second.state == State.END }

        // Last, so the refresh that follows this TV's own update cannot land after a later feed.
        compose.onNode(card(3)).performClick()
        waitFor(card(3) and hasText("Start cooking"))
        ShadowLooper.idleMainLooper()
        // Ticket 3 was accepted by this TV, so the feed that shows it accepted creates no third
        // player.
        assertEquals("advanced here: no ring", 2, players.size)
    }
}
