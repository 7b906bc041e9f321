package com.welromex.dbs.tv.domain

import com.welromex.dbs.tv.data.network.TvKitchenOrderDto
import java.time.Duration
import java.time.Instant

/** A kitchen ticket, decoupled from the wire shape so a serializer change can never reach the view. */
data class KitchenTicket(
    val id: String,
    val orderNumber: Int,
    val status: OrderStatus,
    val orderType: OrderType?,
    val customerName: String,
    val tableLabel: String?,
    val note: String?,
    val placedAt: Instant,
    val items: List<TicketItem>,
) {
    /** How long a ticket has been waiting, measured from its place-time. */
    fun elapsed(now: Instant = Instant.now()): Duration = Duration.between(placedAt, now)

    companion object {
        /** Null when the status does not map or the placedAt timestamp is unparseable. */
        fun fromOrNull(dto: TvKitchenOrderDto): KitchenTicket? {
            // An unknown status drops the whole ticket, whereas an unknown order type only becomes
            // null.
            val status = OrderStatus.fromOrNull(dto.status) ?: return null
            // A malformed timestamp makes Instant.parse throw; runCatching turns that into a
            // dropped ticket instead of a crash.
            val placedAt = runCatching { Instant.parse(dto.placedAt) }.getOrNull() ?: return null
            return KitchenTicket(
                id = dto.id,
                orderNumber = dto.orderNumber,
                status = status,
                orderType = OrderType.fromOrNull(dto.type),
                customerName = dto.customerName,
                tableLabel = dto.tableLabel,
                note = dto.note,
                placedAt = placedAt,
                items = dto.items.map {
                    // Arguments are positional, so they must follow the TicketItem constructor
                    // order.
                    TicketItem(it.id, it.name, it.quantity, it.variantName, it.note, it.addOns)
                },
            )
        }
    }
}
