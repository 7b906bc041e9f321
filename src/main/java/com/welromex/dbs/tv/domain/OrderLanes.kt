package com.welromex.dbs.tv.domain

import java.time.Instant

/** Classifies a ticket by its waiting time against the [DisplayRules] cut-offs. */
fun urgencyOf(ticket: KitchenTicket, now: Instant = Instant.now()): TicketUrgency {
    // toMinutes truncates, so 9m59s is still NORMAL; a placedAt in the future gives negative
    // minutes, also NORMAL.
    val minutes = ticket.elapsed(now).toMinutes()
    return when {
        minutes >= DisplayRules.LATE_AFTER_MINUTES -> TicketUrgency.LATE
        minutes >= DisplayRules.WARN_AFTER_MINUTES -> TicketUrgency.WARN
        else -> TicketUrgency.NORMAL
    }
}

/** Splits the pickup board into the two panels the layout shows. */
fun pickupLanesOf(orders: List<PickupOrder>): PickupLanes = PickupLanes(
    orders.filter {
        // This panel keeps feed order; PLACED orders appear in neither panel.
        it.status == OrderStatus.ACCEPTED || it.status == OrderStatus.PREPARING
    },
    orders
        .filter { it.status == OrderStatus.READY }
        .sortedBy { it.orderNumber },
)

/**
 * Splits the kitchen feed into the three lanes and sorts each oldest-first (FCFS). The
 * status buckets are disjoint (PLACED / ACCEPTED+PREPARING / READY), so no ticket appears twice.
 */
fun kitchenLanesOf(tickets: List<KitchenTicket>): KitchenLanes {
    // Sorting once before filtering keeps every lane oldest-first, because filter preserves order;
    // sortedBy is stable, so equal times keep feed order.
    val oldestFirst = tickets.sortedBy { it.placedAt }
    return KitchenLanes(
        new = oldestFirst.filter { it.status == OrderStatus.PLACED },
        cooking = oldestFirst.filter {
            it.status == OrderStatus.ACCEPTED || it.status == OrderStatus.PREPARING
        },
        ready = oldestFirst.filter { it.status == OrderStatus.READY },
    )
}

/** The next status a staff member can advance a ticket to, or null at the end of the line. */
fun nextKitchenStatus(status: OrderStatus): OrderStatus? = when (status) {
    OrderStatus.PLACED -> OrderStatus.ACCEPTED
    OrderStatus.ACCEPTED -> OrderStatus.PREPARING
    OrderStatus.PREPARING -> OrderStatus.READY
    // Nothing beyond READY.
    else -> null
}
