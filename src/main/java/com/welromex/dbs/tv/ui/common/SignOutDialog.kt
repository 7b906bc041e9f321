/*
 * Shows a modal confirmation before the board is signed out, with a heading, an explanation and
 * two buttons. Nothing is signed out here: Cancel, Back and a tap outside call onCancel, Sign out
 * calls onConfirm, and the caller decides when to hide the dialog. Focus is placed on Cancel when
 * the dialog opens, so a stray remote press does not sign out.
 */
package com.welromex.dbs.tv.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.welromex.dbs.tv.ui.theme.ConsoleColors

/** Asks before signing this board out; focus starts on Cancel, Back cancels. */
@Composable
fun SignOutDialog(onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Remembered so the same requester stays attached to Cancel across recompositions.
    val cancelFocus = remember { FocusRequester() }
    Dialog(onDismissRequest = onCancel) {
        // Runs once when the dialog content enters composition, after the requester has been
        // attached to Cancel below in the same pass.
        LaunchedEffect(Unit) { cancelFocus.requestFocus() }
        Surface(shape = RoundedCornerShape(24.dp), color = ConsoleColors.card) {
            // Width is capped at 560 dp, so the dialog stays narrow on a wide TV screen.
            Column(
                modifier = Modifier.widthIn(max = 560.dp).padding(36.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    "Sign out of this board?",
                    color = ConsoleColors.foreground,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    "The TV goes back to pairing and has to be paired again.",
                    color = ConsoleColors.mutedForeground,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Cancel comes first, on the left; Sign out is reached by moving focus right.
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    FocusableSurface(
                        onClick = onCancel,
                        modifier = Modifier.focusRequester(cancelFocus),
                        containerColor = ConsoleColors.secondary,
                    ) {
                        Text(
                            "Cancel",
                            modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                            color = ConsoleColors.foreground,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // The destructive colour sets apart the choice that sends the TV back to
                    // pairing.
                    FocusableSurface(onClick = onConfirm, containerColor = ConsoleColors.destructive) {
                        Text(
                            "Sign out",
                            modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                            color = ConsoleColors.onDestructive,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}
