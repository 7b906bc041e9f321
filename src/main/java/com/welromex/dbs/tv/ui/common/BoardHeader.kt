/*
 * Draws a full-width top bar for a board screen, with the fixed text DBS and a mint pill naming
 * the active board on the left, and the restaurant name, an optional branch line and an optional
 * sign-out pill on the right. SpaceBetween pushes the two groups to opposite ends. Nothing is
 * stored; every element is derived from the parameters on each composition, with colors taken from
 * ConsoleColors and pill corners from pillShape.
 */
package com.welromex.dbs.tv.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welromex.dbs.tv.ui.theme.ConsoleColors
import com.welromex.dbs.tv.ui.theme.pillShape

/**
 * Passing null for restaurantBranch drops the second text line, and null for onSignOut drops the
 * sign-out pill entirely. Any caller modifier is applied before the full width and the 32 by 14 dp
 * padding.
 */
@Composable
fun BoardHeader(
    active: BoardKind,
    restaurantName: String,
    restaurantBranch: String?,
    onSignOut: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("DBS", color = ConsoleColors.primary, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
            Surface(shape = pillShape, color = ConsoleColors.mint) {
                // Only KITCHEN shows Kitchen; every other value, which with the two enum entries
                // means PICKUP, shows Pickup.
                Text(
                    text = if (active == BoardKind.KITCHEN) "Kitchen" else "Pickup",
                    modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp),
                    color = ConsoleColors.mintForeground,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        // Restaurant name and optional branch, followed by the optional sign-out pill.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                // A single line with an ellipsis keeps a long name from wrapping and growing the
                // header's height; End alignment right-aligns it with the branch line.
                Text(
                    restaurantName,
                    color = ConsoleColors.foreground,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only null hides this line; an empty string still reaches Text.
                if (restaurantBranch != null) {
                    Text(
                        restaurantBranch,
                        color = ConsoleColors.mutedForeground,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (onSignOut != null) {
                // onSignOut is handed on as the click action, with distinct border colors for the
                // unfocused and focused states.
                FocusableSurface(
                    onClick = onSignOut,
                    shape = pillShape,
                    containerColor = ConsoleColors.secondary,
                    unfocusedBorderColor = ConsoleColors.border,
                    focusedBorderColor = ConsoleColors.primary,
                ) {
                    Text(
                        "Sign out",
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                        color = ConsoleColors.mutedForeground,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
