package com.welromex.dbs.tv.ui.kitchen

/**
 * Returns null for every item, so all items share one content type.
 */
object TicketLaneDefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
