/*
 * Shows a full-width warning strip only while the connection state is RECONNECTING, and hides it
 * for every other state. AnimatedVisibility expands and fades the row of icon and message in when
 * that state arrives, then shrinks and fades it out when it leaves, so the surrounding layout
 * opens and closes around the strip instead of jumping.
 */
package com.welromex.dbs.tv.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welromex.dbs.tv.data.repo.ConnectionState
import com.welromex.dbs.tv.ui.theme.ConsoleColors

/** Banner that slides in while the connection is reconnecting. */
@Composable
fun ConnectionBanner(
    connectionState: ConnectionState,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the animated container rather than the row, so the caller's
    // placement applies to whatever height the strip has at that moment.
    AnimatedVisibility(
        visible = connectionState == ConnectionState.RECONNECTING,
        modifier = modifier,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        // The background is the warn color at 15% alpha, while the icon and text use it at full
        // strength.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ConsoleColors.warn.copy(alpha = 0.15f))
                .padding(horizontal = 48.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The contentDescription is null because the text beside the icon already carries the
            // message.
            Icon(
                Icons.Rounded.Autorenew,
                contentDescription = null,
                tint = ConsoleColors.warn,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "Connection interrupted — reconnecting…",
                style = MaterialTheme.typography.labelMedium,
                color = ConsoleColors.warn,
            )
        }
    }
}
