/*
 * Bundles six Compose TextUnit font sizes into one value with data-class equality and copy.
 */
package com.welromex.dbs.tv.ui.kitchen

import androidx.compose.ui.unit.TextUnit

data class CardTypeScale(
    val orderNumber: TextUnit,
    val elapsed: TextUnit,
    val meta: TextUnit,
    val item: TextUnit,
    val small: TextUnit,
    val button: TextUnit,
)
