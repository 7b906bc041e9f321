/*
 * Exposes the view model's advance action as a plain ticket callback, forwarding each ticket
 * unchanged.
 */
package com.welromex.dbs.tv.ui.kitchen

import com.welromex.dbs.tv.domain.KitchenTicket

private class AdvanceTicketRefB(private val viewModel: KitchenBoardViewModel) : (KitchenTicket) -> Unit {
    override fun invoke(ticket: KitchenTicket) = viewModel.advance(ticket)
}
