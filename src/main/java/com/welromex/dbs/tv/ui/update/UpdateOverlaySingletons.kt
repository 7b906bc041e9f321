/*
 * Holds the update overlay's install prompt as one composable lambda that shows fixed text. The
 * text uses titleLarge from the current MaterialTheme, forced to bold, in ConsoleColors.onPrimary.
 */
package com.welromex.dbs.tv.ui.update

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welromex.dbs.tv.ui.theme.ConsoleColors

/**
 * The Boolean parameter is ignored, so the label renders the same for either value. Because the
 * lambda is kept in an object, all callers share one instance.
 */
internal object UpdateOverlaySingletons {
    /** Install call-to-action label of the update overlay. */
    val installLabel: @Composable (Boolean) -> Unit = { _ ->
        Text(
            text = "Press OK to install",
            style = MaterialTheme.typography.titleLarge,
            color = ConsoleColors.onPrimary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 40.dp, vertical = 20.dp),
        )
    }
}
