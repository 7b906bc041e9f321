package com.welromex.dbs.tv.ui.pickup

// Default content type for the ready grid: every item maps to null.
internal object ReadyZoneDefaultContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all items under one shared content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
