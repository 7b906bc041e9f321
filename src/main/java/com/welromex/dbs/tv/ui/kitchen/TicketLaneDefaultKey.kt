package com.welromex.dbs.tv.ui.kitchen

/**
 * Returns null for every item, so items fall back to position-based identity.
 */
object TicketLaneDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
