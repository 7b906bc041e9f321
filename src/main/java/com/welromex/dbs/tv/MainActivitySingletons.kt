/*
 * Holds one shared composable lambda that draws the "Sign out to choose another screen" label,
 * padded and styled from the console colors and Material typography.
 */
package com.welromex.dbs.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welromex.dbs.tv.ui.theme.ConsoleColors

object MainActivitySingletons {
   /**
    * The Boolean argument is ignored, so the label looks identical whatever value the caller
    * passes.
    */
   internal val signOutLabel: @Composable (Boolean) -> Unit = { _: Boolean ->
      Text(
         "Sign out to choose another screen",
         modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
         color = ConsoleColors.foreground,
         fontWeight = FontWeight.SemiBold,
         style = MaterialTheme.typography.labelLarge,
      )
   }
}
