/*
 * Renders a full-screen prompt that names a release's version and offers one install button,
 * handing the press to the caller's onInstall callback. A remembered FocusRequester ties the
 * one-time focus request in the LaunchedEffect to the button's modifier, so the two must keep
 * using the same instance.
 */
package com.welromex.dbs.tv.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.welromex.dbs.tv.data.update.AppUpdateRelease
import com.welromex.dbs.tv.ui.common.FocusableSurface
import com.welromex.dbs.tv.ui.theme.ConsoleColors

/**
 * Blocking overlay shown once a required release has been downloaded and
 * verified. It has no dismiss control; the only action is installing.
 */
@Composable
fun MandatoryUpdateOverlay(
    release: AppUpdateRelease,
    onInstall: () -> Unit,
) {
    // Remember keeps one requester across recompositions, so the effect below and the button's
    // focusRequester modifier refer to the same object.
    val requester = remember { FocusRequester() }
    // Put focus on the install button so the remote's center key triggers it.
    LaunchedEffect(Unit) { requester.requestFocus() }
    // The 0.97 alpha leaves the screen behind barely visible while the content is centred over it.
    Box(
        Modifier
            .fillMaxSize()
            .background(ConsoleColors.background.copy(alpha = 0.97f)),
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped before padding is applied, so the text area is at most 640 - 2 × 48 =
        // 544dp wide and the long message wraps on wide screens.
        Column(
            Modifier.widthIn(max = 640.dp).padding(48.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Update ready",
                color = ConsoleColors.foreground,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineLarge,
            )
            // The version shown comes straight from the release passed in by the caller.
            Text(
                "Version ${release.version} has downloaded and been verified. This board needs to install it before it can keep showing orders.",
                color = ConsoleColors.mutedForeground,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            // Spacing applies on both sides of this spacer, so the button sits 20 + 12 + 20 = 52dp
            // below the message.
            Spacer(Modifier.height(12.dp))
            // This button is the only interactive element in the overlay, and pressing it only
            // calls onInstall.
            FocusableSurface(
                onClick = onInstall,
                modifier = Modifier.focusRequester(requester),
                shape = RoundedCornerShape(14.dp),
                containerColor = ConsoleColors.primary,
                contentColor = ConsoleColors.onPrimary,
            ) {
                Text("Install update")
            }
        }
    }
}
