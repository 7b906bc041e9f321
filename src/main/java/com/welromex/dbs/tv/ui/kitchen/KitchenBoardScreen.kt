package com.welromex.dbs.tv.ui.kitchen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welromex.dbs.tv.data.audio.AlertSound
import com.welromex.dbs.tv.data.repo.ConnectionState
import com.welromex.dbs.tv.data.repo.KitchenRepository
import com.welromex.dbs.tv.domain.KitchenTicket
import com.welromex.dbs.tv.ui.common.BoardHeader
import com.welromex.dbs.tv.ui.common.BoardKind
import com.welromex.dbs.tv.ui.common.ConnectionBanner
import com.welromex.dbs.tv.ui.common.PollWhileVisible
import com.welromex.dbs.tv.ui.pickup.CentredMessage
import com.welromex.dbs.tv.ui.theme.ConsoleColors

/** Font sizes of every ticket card on the board. */
private val KitchenTypeScale =
    CardTypeScale(orderNumber = 34.sp, elapsed = 26.sp, meta = 18.sp, item = 21.sp, small = 17.sp, button = 18.sp)

/**
 * Kitchen Display screen.
 *
 * Header, connection banner and a toolbar (action error, silence alert) on top, then the
 * three lanes New / Cooking / Ready, oldest ticket first. Polling runs while the screen is
 * visible; the focused card keeps focus across refreshes, even when it moves lane.
 */
@Composable
fun KitchenBoardScreen(
    repository: KitchenRepository,
    alertSound: AlertSound,
    restaurantName: String,
    restaurantBranch: String?,
    /** Passed to the header; null when signing out is not offered. */
    onSignOut: (() -> Unit)? = null,
) {
    val viewModel: KitchenBoardViewModel = viewModel(factory = KitchenBoardViewModel.factory(repository, alertSound))
    val uiState by viewModel.uiState.collectAsState()
    PollWhileVisible(start = viewModel::startPolling, stop = viewModel::stopPolling)

    // id -> requester, shared with every TicketLaneItem, and the id of the card last focused.
    val focusRequesters = remember { mutableMapOf<String, FocusRequester>() }
    var focusedId by remember { mutableStateOf<String?>(null) }
    // The ticket whose cancel waits for confirmation.
    var confirmCancel by remember { mutableStateOf<KitchenTicket?>(null) }

    val lanes = uiState.lanes
    // Read as the lanes change: once the card leaves its old grid, another card may take focus.
    val restoreId = focusedId
    LaunchedEffect(lanes) {
        // One frame on, a card that changed lane is laid out in its new grid.
        withFrameNanos { }
        val id = restoreId ?: return@LaunchedEffect
        val stillShown = listOf(lanes.new, lanes.cooking, lanes.ready).any { lane -> lane.any { it.id == id } }
        if (stillShown && confirmCancel == null) focusRequesters[id]?.requestFocus()
    }

    Column(modifier = Modifier.fillMaxSize().background(ConsoleColors.background)) {
        BoardHeader(
            active = BoardKind.KITCHEN,
            restaurantName = restaurantName,
            restaurantBranch = restaurantBranch,
            onSignOut = onSignOut,
        )

        ConnectionBanner(connectionState = uiState.connectionState)

        // Toolbar: the failed action's error with its dismiss, and the alert's silence.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val error = uiState.actionError
            if (error != null) {
                Text(
                    text = error,
                    modifier = Modifier.weight(1f),
                    color = ConsoleColors.destructive,
                    style = MaterialTheme.typography.titleMedium,
                )
                KitchenButton("Dismiss", onClick = viewModel::dismissError)
            } else {
                Spacer(Modifier.weight(1f))
            }
            KitchenButton("Silence alert", onClick = viewModel::silenceAlert)
        }

        // Same order as the pickup board: disabled, then loading, then empty.
        when {
            uiState.connectionState == ConnectionState.DISABLED -> CentredMessage(
                title = "This board has been disabled",
                subtitle = "Ask the restaurant to turn Kitchen Display back on — it reconnects automatically.",
                showSpinner = false,
            )

            uiState.isLoading -> CentredMessage("Connecting to the kitchen…", subtitle = null, showSpinner = true)

            lanes.new.isEmpty() && lanes.cooking.isEmpty() && lanes.ready.isEmpty() ->
                CentredMessage("No tickets right now", subtitle = null, showSpinner = false)

            else -> Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                listOf(
                    Triple("New", ConsoleColors.laneNew, lanes.new),
                    Triple("Cooking", ConsoleColors.laneCooking, lanes.cooking),
                    Triple("Ready", ConsoleColors.laneReady, lanes.ready),
                ).forEach { (title, accent, tickets) ->
                    Lane(title, accent, tickets, Modifier.weight(1f).fillMaxHeight()) { cardMaxHeight ->
                        TicketLaneItem(
                            items = tickets,
                            nowMillis = uiState.nowMillis,
                            typeScale = KitchenTypeScale,
                            onAdvance = viewModel::advance,
                            onCancel = { confirmCancel = it },
                            onCardFocused = { focusedId = it },
                            expandedMaxHeight = cardMaxHeight,
                            cardFocusRequesters = focusRequesters,
                        )
                    }
                }
            }
        }
    }

    confirmCancel?.let { ticket ->
        AlertDialog(
            onDismissRequest = { confirmCancel = null },
            title = { Text("Cancel order #${ticket.orderNumber}?") },
            confirmButton = {
                KitchenButton(
                    "Cancel order",
                    onClick = { confirmCancel = null; viewModel.cancel(ticket, null) },
                    containerColor = ConsoleColors.destructive,
                    contentColor = ConsoleColors.onDestructive,
                )
            },
            dismissButton = {
                // Keep is the safe choice, so the remote starts on it.
                val keepFocus = remember { FocusRequester() }
                LaunchedEffect(Unit) { keepFocus.requestFocus() }
                KitchenButton("Keep", onClick = { confirmCancel = null }, modifier = Modifier.focusRequester(keepFocus))
            },
            containerColor = ConsoleColors.card,
        )
    }
}

/** One lane: accent dot, title and count, then its tickets in a grid; [laneItem] gets the card height cap. */
@Composable
private fun Lane(
    title: String,
    accent: Color,
    tickets: List<KitchenTicket>,
    modifier: Modifier,
    laneItem: (cardMaxHeight: Dp) -> TicketLaneItem,
) {
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(modifier = Modifier.size(14.dp).clip(CircleShape).background(accent))
            Text(
                text = title,
                color = ConsoleColors.foreground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            Surface(color = ConsoleColors.secondary, shape = RoundedCornerShape(50)) {
                Text(
                    text = "${tickets.size}",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.titleSmall,
                    color = ConsoleColors.mutedForeground,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // A card never grows taller than its lane.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val item = laneItem(maxHeight)
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 280.dp),
                contentPadding = PaddingValues(top = 8.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Called through its own invoke: the compiled class is not usable as the grid's
                // composable lambda type.
                items(
                    count = tickets.size,
                    key = TicketLaneKeyFunction({ it.id }, tickets),
                    contentType = TicketLaneContentTypeFunction({ null }, tickets),
                ) { index -> item.invoke(this, index) }
            }
        }
    }
}
