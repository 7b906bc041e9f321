/*
 * Supplies the per-cell composable for the preparing grid. It looks up the order at the given
 * index in a list captured at construction and draws its number at a font size the caller chooses.
 */
package com.welromex.dbs.tv.ui.pickup

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import com.welromex.dbs.tv.domain.PickupOrder
import com.welromex.dbs.tv.ui.theme.ConsoleColors

// Item content of the preparing grid: the order number, centered, with tabular figures.
internal class PreparingZoneItemContent(
    private val items: List<PickupOrder>,
    private val numberSize: TextUnit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index past the end of items throws, so the grid must report the same count as this
        // list.
        val order = items[index]
        // Tabular figures give every digit the same width, so numbers with the same digit count
        // line up across cells.
        val style = MaterialTheme.typography.displaySmall
            .copy(fontSize = numberSize, fontFeatureSettings = "tnum")
        // maxLines = 1 keeps a long number on one line instead of wrapping inside the cell.
        Text(
            text = "${order.orderNumber}",
            style = style,
            fontWeight = FontWeight.Bold,
            color = ConsoleColors.inkMuted,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
