package com.welromex.dbs.tv.ui.pickup

// Maps a grid index to the key of the item at that position.
internal class PreparingZoneKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Keys must be unique within the grid; repeated order keys fail at layout.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
