/*
 * Holds one shared composable that draws the muted "Choose a different screen" label in the
 * labelLarge style, padded 20dp sideways and 10dp vertically.
 */
package com.welromex.dbs.tv.ui.pairing

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welromex.dbs.tv.ui.theme.ConsoleColors

object PairingScreenSingletons {
    /**
     * The Boolean argument is ignored, so the label looks the same either way; the object holds
     * this single lambda instance.
     */
    internal val chooseDifferentScreenLabel: @Composable (Boolean) -> Unit = { _: Boolean ->
        Text(
            "Choose a different screen",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            color = ConsoleColors.mutedForeground,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
