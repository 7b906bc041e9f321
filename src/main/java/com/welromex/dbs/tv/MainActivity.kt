package com.welromex.dbs.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.welromex.dbs.tv.data.repo.TvAuthState
import com.welromex.dbs.tv.ui.theme.WelromexTvTheme
import com.welromex.dbs.tv.ui.update.MandatoryUpdateOverlay

class MainActivity : ComponentActivity() {
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // Keep the screen on while the app is shown
      window.addFlags(128)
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
