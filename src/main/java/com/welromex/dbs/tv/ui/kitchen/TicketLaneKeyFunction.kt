/*
 * Turns a per-ticket key lambda into the grid's index-based key by reading items[index]; lazy
 * grids need each key to be unique.
 */
package com.welromex.dbs.tv.ui.kitchen

import com.welromex.dbs.tv.domain.KitchenTicket

class TicketLaneKeyFunction(private val key: (KitchenTicket) -> Any, private val items: List<KitchenTicket>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
