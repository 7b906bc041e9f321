/*
 * Turns a per-ticket content-type lambda into the index-based form a lazy grid uses by looking up
 * items[index].
 */
package com.welromex.dbs.tv.ui.kitchen

import com.welromex.dbs.tv.domain.KitchenTicket

class TicketLaneContentTypeFunction(
    private val contentType: (KitchenTicket) -> Any?,
    private val items: List<KitchenTicket>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
