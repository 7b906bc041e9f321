/*
 * Lets the viewer pick, with the D-pad, what kind of display this TV will be, and reports the
 * choice as a peer-kind string through a callback. KindSelectorScreen lays out a heading and a row
 * of two tiles. Each tile is built by KindTile on top of FocusableSurface, which hands the current
 * focus state to the tile's content. One FocusRequester, created in the screen and attached only
 * to the first tile, gives that tile initial focus. The screen keeps no selection state; what
 * happens after a pick is up to the caller of onSelect.
 */
package com.welromex.dbs.tv.ui.pairing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welromex.dbs.tv.ui.common.FocusableSurface
import com.welromex.dbs.tv.ui.theme.ConsoleColors

/**
 * Asks *“What is this screen for?”* — Kitchen Display or Pickup Board — and
 * passes the chosen peer kind to [onSelect].
 *
 * The first tile takes focus when the screen appears, so the D-pad can be used
 * right away.
 */
@Composable
fun KindSelectorScreen(onSelect: (peerKind: String) -> Unit) {
    // remember keeps the same FocusRequester across recompositions, so the requester attached to
    // the Kitchen tile is the one the effect below asks to focus.
    val firstFocus = remember { FocusRequester() }
    // Keyed on Unit, the effect runs once when the screen enters composition rather than on every
    // recomposition, after the tile's focusRequester modifier has been attached.
    LaunchedEffect(Unit) { firstFocus.requestFocus() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ConsoleColors.background)
            .padding(64.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "VentaDot DBS",
            style = MaterialTheme.typography.headlineLarge,
            color = ConsoleColors.foreground,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "What is this screen for?",
            style = MaterialTheme.typography.titleLarge,
            color = ConsoleColors.mutedForeground,
        )

        Spacer(Modifier.height(48.dp))

        // Each tile is 420dp wide, so with the 32dp gap the row needs 872dp, plus 128dp of
        // horizontal padding from the column.
        Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.Top) {
            // The string given to onSelect, here "TV_KITCHEN", is what the caller receives; the
            // title text is only the label.
            KindTile(
                icon = Icons.Filled.RestaurantMenu,
                title = "Kitchen Display",
                description = "Live tickets for the pass — new, cooking, and ready.",
                onClick = { onSelect("TV_KITCHEN") },
                focusRequester = firstFocus,
            )
            // This tile has no focusRequester, so it gains focus only when the user moves to it
            // from the first tile.
            KindTile(
                icon = Icons.Filled.CheckCircle,
                title = "Pickup Board",
                description = "Order numbers and first names, for guests to watch.",
                onClick = { onSelect("TV_PICKUP") },
            )
        }
    }
}

/**
 * Draws one fixed-size choice tile whose icon badge colours follow the focus state that
 * FocusableSurface passes into the content lambda.
 */
@Composable
private fun KindTile(
    icon: ImageVector,
    title: String,
    description: String,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    val shape = RoundedCornerShape(24.dp)

    // The optional requester is chained with then only when present; plain Modifier adds nothing,
    // so tiles without one are left untouched.
    FocusableSurface(
        onClick = onClick,
        modifier = Modifier
            .width(420.dp)
            .height(260.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        shape = shape,
    ) { isFocused ->
        Column(modifier = Modifier.fillMaxSize().padding(28.dp)) {
        // While focused, the badge uses primary and onPrimary colours; otherwise it uses mint and
        // mintForeground, so the focused tile stands out.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (isFocused) ConsoleColors.primary else ConsoleColors.mint),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description; the title Text below it carries the tile's
            // label.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = if (isFocused) ConsoleColors.onPrimary else ConsoleColors.mintForeground,
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = ConsoleColors.foreground,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = description,
            style = MaterialTheme.typography.bodyMedium,
            color = ConsoleColors.mutedForeground,
        )
        }
    }
}
