package com.welromex.dbs.tv.ui.pickup

// Maps a grid index to the span of the item at that position.
internal class ReadyZoneSpanAt<T>(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, T) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<T>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * The grid asks for spans by index, so this looks up the item and lets span decide per item.
     */
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int,
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[index])
}
