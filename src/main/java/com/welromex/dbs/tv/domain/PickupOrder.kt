/*
 * Domain pickup order built from a network DTO, keeping only orders whose status decodes.
 */
package com.welromex.dbs.tv.domain

import com.welromex.dbs.tv.data.network.TvPickupOrderDto

data class PickupOrder(
    val orderNumber: Int,
    val status: OrderStatus,
    val customerName: String,
) {
    companion object {
        /** Undecodable statuses are dropped. */
        fun fromOrNull(dto: TvPickupOrderDto): PickupOrder? {
            // Status matching is exact and case-sensitive, so "ready" yields null and the whole
            // order is dropped.
            val status = OrderStatus.fromOrNull(dto.status) ?: return null
            return PickupOrder(
                orderNumber = dto.orderNumber,
                status = status,
                customerName = dto.customerName,
            )
        }
    }
}
