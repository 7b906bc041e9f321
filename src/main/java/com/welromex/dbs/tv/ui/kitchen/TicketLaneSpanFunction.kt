/*
 * Turns a per-ticket span lambda into the index-based span callback a lazy grid expects, passing
 * the grid's span scope through unchanged along with the ticket at items[index].
 */
package com.welromex.dbs.tv.ui.kitchen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.welromex.dbs.tv.domain.KitchenTicket

class TicketLaneSpanFunction(
    private val span: (LazyGridItemSpanScope, KitchenTicket) -> GridItemSpan,
    private val items: List<KitchenTicket>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
