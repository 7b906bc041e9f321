package com.welromex.dbs.tv.ui.common

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp

/** The smaller side of the box. */
val BoxWithConstraintsScope.vmin: Dp get() = min(maxWidth, maxHeight)

/** A text size of [fraction] of [vmin], clamped to [minSp]..[maxSp]. */
fun scaledSp(vmin: Dp, fraction: Float, minSp: Float, maxSp: Float): TextUnit =
    (vmin.value * fraction).coerceIn(minSp, maxSp).sp
