package com.welromex.dbs.tv.domain

/** Names that match no status are surfaced as null. */
enum class OrderStatus {
    PLACED, ACCEPTED, PREPARING, READY, COMPLETED, CANCELLED;

    companion object {
        /**
         * Match is exact and case-sensitive on the constant name, so "placed" yields null.
         */
        fun fromOrNull(raw: String): OrderStatus? =
            entries.firstOrNull { it.name == raw }
    }
}
