/*
 * Draws one lazy-grid cell by taking the ticket at the given index, getting a focus requester
 * keyed by that ticket's id from the map shared with the caller, and rendering a TicketCard no
 * taller than expandedMaxHeight. Because getOrPut writes into the caller's map, the caller can
 * reach the requester of any card that has been composed.
 */
package com.welromex.dbs.tv.ui.kitchen

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

import com.welromex.dbs.tv.domain.KitchenTicket

class TicketLaneItem(
    private val items: List<KitchenTicket>,
    private val nowMillis: Long,
    private val typeScale: CardTypeScale,
    private val onAdvance: (KitchenTicket) -> Unit,
    private val onCancel: (KitchenTicket) -> Unit,
    private val onCardFocused: (String) -> Unit,
    private val expandedMaxHeight: Dp,
    // id -> FocusRequester, shared with the caller.
    private val cardFocusRequesters: MutableMap<String, FocusRequester>,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws, so items must be the same list the grid took its item
        // count from.
        val ticket = items[index]
        // Stable requester per id — persists across grid recompositions/recycling.
        val focusRequester = remember(ticket.id) { cardFocusRequesters.getOrPut(ticket.id) { FocusRequester() } }
        // Binds this ticket's id, so the card's no-argument focus callback reports which ticket
        // gained focus.
        val onFocused: () -> Unit = { onCardFocused(ticket.id) }
        TicketCard(
            ticket = ticket,
            nowMillis = nowMillis,
            typeScale = typeScale,
            onAdvance = onAdvance,
            onCancel = onCancel,
            onFocused = onFocused,
            focusRequester = focusRequester,
            modifier = Modifier.heightIn(max = expandedMaxHeight),
        )
    }
}
