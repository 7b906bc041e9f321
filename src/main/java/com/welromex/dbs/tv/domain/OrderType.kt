/*
 * Order types, parsed by exact case-sensitive name; unknown names yield null.
 */
package com.welromex.dbs.tv.domain

enum class OrderType {
    DINE_IN, TAKE_AWAY, DELIVERY;

    companion object {
        fun fromOrNull(raw: String): OrderType? =
            entries.firstOrNull { it.name == raw }
    }
}
