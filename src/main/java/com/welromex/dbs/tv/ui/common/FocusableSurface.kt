package com.welromex.dbs.tv.ui.common

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.welromex.dbs.tv.ui.theme.ConsoleColors

/**
 * Clickable tile surface with an unambiguous D-pad focus ring (border color + subtle lift).
 */
@Composable
fun FocusableSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(16.dp),
    containerColor: Color = ConsoleColors.card,
    unfocusedBorderColor: Color = ConsoleColors.border,
    focusedBorderColor: Color = ConsoleColors.primary,
    contentColor: Color = contentColorFor(containerColor),
    elevation: Dp = 0.dp,
    enabled: Boolean = true,
    content: @Composable (focused: Boolean) -> Unit,
) {
    // Set from onFocusChanged. It drives the border colour and width, the scale, the shadow, and
    // the flag passed to content.
    var focused by remember { mutableStateOf(false) }
    // The interaction source of clickable, which is also the focus target. With indication null, the ring and lift are
    // the only focus feedback.
    val interaction = remember { MutableInteractionSource() }
    val borderColor by animateColorAsState(
        if (focused) focusedBorderColor else unfocusedBorderColor,
        label = "focusBorder",
    )
    // D-pad lift (scale) plus a drop shadow that doubles while focused.
    val scale by animateFloatAsState(if (focused) 1.04f else 1f, label = "focusScale")
    // An elevation of 0 keeps the shadow at 0 even while focused. Otherwise 4dp rises to 8dp on
    // focus.
    val shadow by animateFloatAsState(
        if (elevation == 0.dp) 0f else if (focused) (elevation.value * 2f) else elevation.value,
        label = "focusShadow",
    )
    // onFocusChanged sits before clickable so it observes that node's focus; a separate
    // focusable would take the focus and the remote's OK would never reach the click. Scaling in
    // graphicsLayer is draw-only, so a focused tile never shifts its neighbours.
    Surface(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick),
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        shadowElevation = shadow.dp,
        border = BorderStroke(if (focused) 3.dp else 1.dp, borderColor),
    ) {
        Box(contentAlignment = Alignment.Center) { content(focused) }
    }
}
