/*
 * Shows a TV pairing flow whose body follows the phase in a PairingViewModel's uiState. A spinner
 * appears while a code is being fetched or exchanged. The code and a QR code appear while
 * confirmation is pending. A message and retry button appear for expired, disabled or error
 * phases, and that button calls the ViewModel's retry. Beneath the body sit a back button wired to
 * onBack, an install button that appears only while UpdateManager.readyUpdate holds a value, and a
 * version footer.
 */
package com.welromex.dbs.tv.ui.pairing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welromex.dbs.tv.data.repo.AuthRepository
import com.welromex.dbs.tv.data.update.UpdateManager
import com.welromex.dbs.tv.ui.common.FocusableSurface
import com.welromex.dbs.tv.ui.qr.QrCodeImage
import com.welromex.dbs.tv.ui.theme.ConsoleColors

/**
 * The pairing screen shown while the board is unpaired. Shows a code and QR
 * code to confirm from the dashboard, a retry action when the code expired or
 * pairing failed, a back control, and an install row when an update is ready.
 */
@Composable
fun PairingScreen(
    kind: String,
    authRepository: AuthRepository,
    updateManager: UpdateManager,
    onBack: () -> Unit,
) {
    // Key the ViewModel to this screen instance so each board gets its own.
    val rememberKey = remember { "${kind}-${System.nanoTime()}" }
    // remember does not outlive this composition, so coming back to the screen creates a new
    // nanoTime key and a fresh ViewModel, which starts pairing over. Each kind also gets a
    // distinct key. The ViewModel lives in this screen's own store, cleared when the screen
    // leaves composition, so the one left behind stops polling its old code.
    val storeOwner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    // The effect is keyed on the remembered owner, so it is set up once and disposes only when the
    // screen leaves composition. If the key changed on recomposition, the store would be cleared
    // while the screen is still showing.
    DisposableEffect(storeOwner) { onDispose { storeOwner.viewModelStore.clear() } }
    // viewModel looks up the key in the screen's own store and runs the factory only when nothing
    // is stored under that key yet. The factory arguments built on later recompositions are
    // therefore ignored.
    val viewModel: PairingViewModel =
        viewModel(
            viewModelStoreOwner = storeOwner,
            key = rememberKey,
            factory = PairingViewModel.factory(
                authRepository = authRepository,
                kind = kind,
                siteUrl = "https://pairing.example",
            ),
        )
    // Each new uiState value triggers recomposition, and state.phase then picks the branch of the
    // when below.
    val state by viewModel.uiState.collectAsState()

    // Any kind other than "TV_KITCHEN" gets the pickup title, including unrecognised values.
    val title =
        if (kind == "TV_KITCHEN") "Kitchen Display" else "Pickup Board"

    // Padding comes after verticalScroll, so the 64 dp inset sits inside the scrolling content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ConsoleColors.background)
            .verticalScroll(rememberScrollState())
            .padding(64.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            color = ConsoleColors.mutedForeground,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Pair this TV",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.ExtraBold,
            color = ConsoleColors.foreground,
        )
        Spacer(modifier = Modifier.height(40.dp))

        // The three failure-style phases share MessageWithRetry and viewModel::retry. Only the
        // message and the button label differ between them.
        when (state.phase) {
            PairingPhase.STARTING -> LoadingRow("Getting a code…")
            // A null code or qrUrl is passed on as an empty string. WaitingContent therefore
            // always receives non-null text.
            PairingPhase.WAITING ->
                WaitingContent(code = state.code.orEmpty(), qrUrl = state.qrUrl.orEmpty())
            PairingPhase.EXCHANGING -> LoadingRow("Signing in…")
            // An expired code always shows the fixed text. Unlike the two branches below, it
            // ignores state.error.
            PairingPhase.EXPIRED -> MessageWithRetry("This code expired.", "Get a new code", viewModel::retry)
            // A non-null state.error replaces the default disabled message.
            PairingPhase.DISABLED ->
                MessageWithRetry(
                    state.error ?: "This board has been disabled by the restaurant.",
                    "Try again",
                    viewModel::retry,
                )
            // A non-null state.error replaces the generic message.
            PairingPhase.ERROR ->
                MessageWithRetry(
                    state.error ?: "Something went wrong.",
                    "Try again",
                    viewModel::retry,
                )
        }

        Spacer(modifier = Modifier.height(40.dp))
        // The Int overload of RoundedCornerShape takes a percent, and 50 percent rounds the
        // shorter side fully into a pill.
        val pillShape = RoundedCornerShape(50)
        FocusableSurface(
            onClick = onBack,
            modifier = Modifier,
            shape = pillShape,
        ) {
            Text(
                text = "Back",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                color = ConsoleColors.mutedForeground,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // InstallUpdateRow emits nothing until an update is ready, so the footer may follow the
        // back button directly.
        InstallUpdateRow(updateManager)
        AboutRow()
    }
}

/**
 * Tiny muted, non-focusable footer with the app name and version.
 */
@Composable
private fun AboutRow() {
    Spacer(modifier = Modifier.height(16.dp))
    Text(
        text = "Tablesign Kitchen/Pickup TV — v1.4.2",
        style = MaterialTheme.typography.labelMedium,
        color = ConsoleColors.mutedForeground,
    )
}

/**
 * "Install now" row, shown only when [UpdateManager] has an APK ready;
 * renders nothing otherwise.
 */
@Composable
private fun InstallUpdateRow(updateManager: UpdateManager) {
    // Returning before any layout is emitted leaves no spacer or gap when nothing is ready.
    // collectAsState is still read on every composition, so a later non-null value recomposes and
    // shows the row.
    val ready = updateManager.readyUpdate.collectAsState().value ?: return
    // The context is read during composition so the click lambda can hand it to promptInstall.
    val context = LocalContext.current
    Spacer(modifier = Modifier.height(24.dp))
    val installShape = RoundedCornerShape(50)
    FocusableSurface(
        onClick = {
            updateManager.promptInstall(context, ready.apkFile)
        },
        shape = installShape,
        containerColor = ConsoleColors.mint,
        contentColor = ConsoleColors.mintForeground,
    ) {
        // The label takes its version from the same ready value whose apkFile the click installs.
        Text(
            text = "Install now — version ${ready.release.version} ready",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            color = ConsoleColors.mintForeground,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Lays out the QR code on the left, with written instructions and the formatted code on the right,
 * and ends with a spinner while confirmation is awaited.
 */
@Composable
private fun WaitingContent(code: String, qrUrl: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QrCodeImage(
            content = qrUrl,
            modifier = Modifier.size(220.dp),
            sizePx = 420,
        )
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                text = "Scan the QR code, or go to",
                style = MaterialTheme.typography.bodyLarge,
                color = ConsoleColors.mutedForeground,
            )
            val pairingUrl = "https://pairing.example"
                .removePrefix("https://")
                .removePrefix("http://") + "/r/settings/devices"
            // The "tnum" font feature asks for tabular figures, so every digit takes the same
            // width.
            Text(
                text = pairingUrl,
                style = MaterialTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"),
                fontWeight = FontWeight.SemiBold,
                color = ConsoleColors.foreground,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "and enter this code:",
                style = MaterialTheme.typography.bodyLarge,
                color = ConsoleColors.mutedForeground,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The code is shown through formatCode rather than raw.
            Text(
                text = formatCode(code),
                style = MaterialTheme.typography.headlineLarge.copy(fontFeatureSettings = "tnum"),
                fontWeight = FontWeight.ExtraBold,
                color = ConsoleColors.primary,
            )
            Spacer(modifier = Modifier.height(20.dp))
            LoadingRow("Waiting for confirmation…")
        }
    }
}

/** Split the code into dash-separated halves for legibility at distance. */
private fun formatCode(code: String): String =
    if (code.length >= 6) {
        // The chunk size is half the length. For example, "ABC123" has length 6, gives chunks of 3
        // and becomes "ABC-123".
        code.chunked(code.length / 2).joinToString("-")
    } else {
        // A code shorter than 6 characters, including an empty one, is shown unchanged.
        code
    }

/**
 * A small spinner beside a label. It is used for the starting and exchanging phases and under the
 * code while waiting.
 */
@Composable
private fun LoadingRow(label: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = ConsoleColors.primary,
            strokeWidth = 2.dp,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = ConsoleColors.mutedForeground,
        )
    }
}

/**
 * A message with a single action button below it. Pressing the button calls onAction, which this
 * screen always sets to the ViewModel's retry.
 */
@Composable
private fun MessageWithRetry(message: String, actionLabel: String, onAction: () -> Unit) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            text = message,
            style = MaterialTheme.typography.titleLarge,
            color = ConsoleColors.foreground,
        )
        Spacer(modifier = Modifier.height(20.dp))
        FocusableSurface(
            onClick = onAction,
            shape = RoundedCornerShape(14.dp),
            containerColor = ConsoleColors.primary,
        ) {
            Text(
                text = actionLabel,
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 14.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = ConsoleColors.onPrimary,
            )
        }
    }
}
