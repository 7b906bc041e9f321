package com.welromex.dbs.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welromex.dbs.tv.data.repo.AuthRepository
import com.welromex.dbs.tv.data.repo.TvAuthState
import com.welromex.dbs.tv.data.update.UpdateManager
import com.welromex.dbs.tv.di.AppContainer
import com.welromex.dbs.tv.ui.common.FocusableSurface
import com.welromex.dbs.tv.ui.common.SignOutDialog
import com.welromex.dbs.tv.ui.kitchen.KitchenBoardScreen
import com.welromex.dbs.tv.ui.pairing.KindSelectorScreen
import com.welromex.dbs.tv.ui.pairing.PairingScreen
import com.welromex.dbs.tv.ui.pickup.PickupBoardScreen
import com.welromex.dbs.tv.ui.theme.ConsoleColors
import com.welromex.dbs.tv.ui.theme.WelromexTvTheme
import com.welromex.dbs.tv.ui.update.MandatoryUpdateOverlay
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // Keep the screen on while the app is shown
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      // The cast holds only while the manifest names WelromexTvApplication; its onCreate assigns
      // container before any activity starts.
      val container = (application as WelromexTvApplication).container
      setContent {
         WelromexTvTheme {
            Surface(
               modifier = Modifier.fillMaxSize(),
               color = MaterialTheme.colorScheme.background,
            ) {
               Box(modifier = Modifier.fillMaxSize()) {
                  val authState by container.authRepository.state.collectAsState()
                  // Exactly one screen is shown for the current auth state, and it is swapped
                  // whenever the state flow emits.
                  when (val state = authState) {
                     is TvAuthState.Unknown -> LoadingSplash()
                     is TvAuthState.SignedOut -> PairingFlow(container.authRepository, container.updateManager)
                     is TvAuthState.SignedIn -> SignedInBoard(container, state)
                  }

                  // Declared after the auth screen in the same Box, so the overlay draws on top of
                  // whichever screen is showing.
                  val readyUpdate by container.updateManager.readyUpdate.collectAsState()
                  // A ready update that is not mandatory shows no overlay here.
                  val update = readyUpdate?.takeIf { it.mandatory }
                  update?.let { ready ->
                     MandatoryUpdateOverlay(ready.release) {
                        // This activity is passed as the context that starts the install prompt.
                        container.updateManager.promptInstall(this@MainActivity, ready.apkFile)
                     }
                  }
               }
            }
         }
      }
   }
}

/// How often a disabled board re-checks whether it can come back.
private const val DISABLED_RECHECK_INTERVAL_MS = 5_000L

/// Resolves this board's own kind ↔ switch toggle and renders the matching
/// role-branched board, a "board disabled" splash when the toggle for this
/// kind is off, or a loading state while the check is in flight. Re-checks on
/// a timer so a board reconnects automatically when re-enabled without a
/// restart. KDS and pickup are independent — disabling one never affects the
/// other.
@Composable
private fun SignedInBoard(container: AppContainer, signedIn: TvAuthState.SignedIn) {
    val scope = rememberCoroutineScope()
    // A disabled board shows no way out otherwise (its entire UI is the
    // "disabled" splash below), so sign out gets a confirmation here too.
    var showSignOut by remember { mutableStateOf(false) }
    // Only opens the confirmation; logout runs solely from onConfirm.
    val onSignOut = { showSignOut = true }
    // Drawn alongside whichever state follows, so the dialog also appears over the loading and
    // disabled splashes.
    if (showSignOut) {
        SignOutDialog(
            onConfirm = {
                showSignOut = false
                scope.launch { container.authRepository.logout() }
            },
            onCancel = { showSignOut = false },
        )
    }
    val kind = signedIn.kind
    // Keyed on kind, so a new kind resets to null, meaning the check is in flight, and shows
    // LoadingSplash until the first answer.
    var ownKindEnabled by remember(kind) { mutableStateOf<Boolean?>(null) }
    // Cancelled when kind changes or when this board leaves composition, e.g. after sign out,
    // which also stops a pending delay.
    LaunchedEffect(kind) {
        while (true) {
            // A failed fetch, or a missing session, counts as enabled through the ?: true
            // fallbacks below.
            val session = container.authRepository.fetchDeviceSession().getOrNull()
            val enabled = when (kind) {
                "TV_KITCHEN" -> session?.kitchenEnabled ?: true
                "TV_PICKUP" -> session?.pickupEnabled ?: true
                else -> true
            }
            ownKindEnabled = enabled
            // Only a disabled result keeps polling; once enabled, no further check runs until kind
            // changes or the board is recomposed from scratch.
            if (enabled) break
            // A switched-off board re-checks every 5 s.
            delay(DISABLED_RECHECK_INTERVAL_MS)
        }
    }

    when (ownKindEnabled) {
        null -> LoadingSplash()
        false -> DisabledBoardSplash(kind, onSignOut)
        // Kinds other than these two are always treated as enabled, so they stay on LoadingSplash.
        true -> when (kind) {
            "TV_KITCHEN" -> KitchenBoardScreen(
                repository = container.kitchenRepository,
                alertSound = container.alertSound,
                restaurantName = signedIn.restaurantName,
                restaurantBranch = signedIn.restaurantBranch,
                onSignOut = onSignOut,
            )
            "TV_PICKUP" -> PickupBoardScreen(
                pickupRepository = container.pickupRepository,
                announcementService = container.announcementService,
                onSignOut = onSignOut,
            )
            else -> LoadingSplash()
        }
    }
}

/// Pairing stage: pick a mode (Pickup / Kitchen Display), then the code
/// screen. Back on the code screen returns to the picker.
@Composable
private fun PairingFlow(repository: AuthRepository, manager: UpdateManager) {
    // Plain remember, so the choice is lost when the Activity is recreated or when signing in
    // removes this flow; pairing then restarts at the picker.
    var selected by remember { mutableStateOf<String?>(null) }
    // Copied to a local so the null check smart-casts it to String.
    val mode = selected
    if (mode == null) {
        KindSelectorScreen(onSelect = { selected = it })
    } else {
        PairingScreen(
            kind = mode,
            authRepository = repository,
            updateManager = manager,
            onBack = { selected = null },
        )
    }
}

@Composable
private fun LoadingSplash() {
    Box(modifier = Modifier.fillMaxSize().background(ConsoleColors.background), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Orderline", color = ConsoleColors.primary, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.ExtraBold)
            CircularProgressIndicator(modifier = Modifier.size(56.dp), color = ConsoleColors.primary, strokeWidth = 5.dp)
            Text("Starting up…", color = ConsoleColors.mutedForeground, style = MaterialTheme.typography.titleLarge)
        }
    }
}

/// Shown instead of a board when this board's kind has been switched off —
/// it keeps checking on a timer (see SignedInBoard) and reconnects by itself
/// once re-enabled, with no restart or re-pairing needed.
@Composable
private fun DisabledBoardSplash(kind: String, onSignOut: () -> Unit) {
    // Only TV_KITCHEN and TV_PICKUP can reach this screen, since other kinds are never disabled,
    // so the else branch covers pickup alone.
    val kindName = if (kind == "TV_KITCHEN") "Kitchen Display" else "Pickup Board"
    Box(
        modifier = Modifier.fillMaxSize().background(ConsoleColors.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "This board has been disabled",
                color = ConsoleColors.foreground,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "$kindName has been turned off by the restaurant. It reconnects automatically once re-enabled.",
                color = ConsoleColors.mutedForeground,
                style = MaterialTheme.typography.titleMedium,
            )
            // FocusableSurface (not a raw clickable) so the D-pad can reach it —
            // this screen has no other focusables to orbit.
            FocusableSurface(onClick = onSignOut, containerColor = ConsoleColors.secondary) {
                Text(
                    "Sign out",
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                    color = ConsoleColors.mutedForeground,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
