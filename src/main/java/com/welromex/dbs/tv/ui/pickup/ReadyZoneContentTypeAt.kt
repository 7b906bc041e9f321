package com.welromex.dbs.tv.ui.pickup

// Maps a grid index to the content type of the item at that position.
internal class ReadyZoneContentTypeAt<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Null is a valid type; equal types let compositions be reused.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
