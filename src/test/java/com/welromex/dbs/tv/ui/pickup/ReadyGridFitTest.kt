/*
 * Checks readyGridFit on five three-digit numbers in a 1000 by 600 dp area with 16 dp gaps: three
 * columns, 292 dp tiles, 146 dp numbers.
 */
package com.welromex.dbs.tv.ui.pickup

import org.junit.Assert.assertEquals
import org.junit.Test

/** The worked example in readyGridFit's comment. */
class ReadyGridFitTest {
    @Test
    fun fiveOrdersOfThreeDigitsIn1000By600FitThreeColumnsAt146() {
        val fit = readyGridFit(count = 5, widthDp = 1000f, heightDp = 600f, gapDp = 16f, digits = 3)
        assertEquals(3, fit.columns)
        assertEquals(292f, fit.tileHeight, 0.01f)
        assertEquals(146f, fit.numberSize, 0.01f)
    }
}
