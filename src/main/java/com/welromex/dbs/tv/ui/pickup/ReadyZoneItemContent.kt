package com.welromex.dbs.tv.ui.pickup

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.welromex.dbs.tv.domain.PickupOrder

// Item content of the ready grid: a card, highlighted while the order is newly ready.
internal class ReadyZoneItemContent(
    private val items: List<PickupOrder>,
    private val fit: ReadyGridFit,
    private val justReadyOrderNumbers: Set<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val order = items[index]
        ReadyCard(
            order = order,
            numberSizeSp = fit.numberSize,
            tileHeightDp = fit.tileHeight,
            isJustReady = order.orderNumber in justReadyOrderNumbers,
        )
    }
}
