/*
 * Exposes pairing progress as a StateFlow of PairingUiState, and every transition either replaces
 * or copies that single value. start requests a code, publishes WAITING with the code and QR link,
 * then hands the pairing id and code to a polling loop kept in pollingJob. The loop ends the first
 * time it sees a handled terminal status, so a new attempt goes through start or retry, which
 * cancel the old loop first.
 */
package com.welromex.dbs.tv.ui.pairing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welromex.dbs.tv.data.network.PairStatusResponse
import com.welromex.dbs.tv.data.repo.AuthRepository
import com.welromex.dbs.tv.data.repo.PairingDisabledException
import com.welromex.dbs.tv.domain.DisplayRules
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives the pairing screen:
 *   1. Start a pairing request → get `{pairingId, code}` and build the verification QR URL.
 *   2. Poll the pairing status every [POLL_INTERVAL_MS] until `CONFIRMED`, `EXPIRED`, or
 *      `CANCELLED`.
 *   3. On `CONFIRMED`, exchange the pairing.
 */
class PairingViewModel(
    private val authRepository: AuthRepository,
    private val kind: String,
    private val siteUrl: String,
) : ViewModel() {

    /**
     * Only this class writes the mutable flow; callers see the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(PairingUiState())
    val uiState: StateFlow<PairingUiState> = _uiState.asStateFlow()
    /**
     * Tracks only the polling loop, not the coroutine that requests the code, so cancelling it
     * stops status checks alone.
     */
    private var pollingJob: Job? = null

    init {
        // Pairing begins as soon as the ViewModel is created, without the screen calling start.
        start()
    }

    fun start() {
        // Stops an earlier polling loop so a restart does not leave two loops writing the state.
        pollingJob?.cancel()
        // A fresh state drops any old code, QR link and error while the new request runs.
        _uiState.value = PairingUiState(phase = PairingPhase.STARTING)

        viewModelScope.launch {
            // On failure the error text falls back to a fixed message when the throwable has none.
            // On success, trailing slashes are trimmed before the path is added, so a siteUrl of
            // "host//" with code "ABC123" gives "host/r/settings/devices?pair=ABC123".
            authRepository.startPairing(kind).fold(
                onSuccess = { response ->
                    val base = siteUrl.trimEnd('/')
                    val qrUrl = "$base/r/settings/devices?pair=${response.code}"
                    _uiState.value = PairingUiState(
                        phase = PairingPhase.WAITING,
                        code = response.code,
                        qrUrl = qrUrl,
                    )
                    startPolling(response.pairingId, response.code)
                },
                onFailure = { throwable ->
                    _uiState.value = PairingUiState(
                        phase = PairingPhase.ERROR,
                        error = throwable.message
                            ?: "Couldn't get a code. Check the connection.",
                    )
                },
            )
        }
    }

    /**
     * Same as start: a new pairing request that discards the current state.
     */
    fun retry() {
        start()
    }

    private fun startPolling(pairingId: String, code: String) {
        pollingJob = viewModelScope.launch {
            while (isActive) {
                // Waiting before each check means the first status request comes one interval
                // after the code is shown; delay also throws on cancellation, ending the loop.
                delay(POLL_INTERVAL_MS)
                // getOrNull turns a failed request into null, and any status other than the three
                // handled ones matches no branch, so both cases just wait for the next tick.
                authRepository.pairingStatus(pairingId).getOrNull()?.let { status: PairStatusResponse ->
                    when (status.status) {
                        "CONFIRMED" -> {
                            // copy keeps the code and QR link on screen while the exchange runs.
                            _uiState.value = _uiState.value.copy(phase = PairingPhase.EXCHANGING)
                            // On success the state stays at EXCHANGING; on failure the whole state
                            // is replaced, dropping code and QR link, with DISABLED used only for
                            // PairingDisabledException.
                            authRepository.exchangePairing(pairingId, code).fold(
                                onSuccess = { },
                                onFailure = { throwable ->
                                    _uiState.value = when (throwable) {
                                        is PairingDisabledException -> PairingUiState(
                                            phase = PairingPhase.DISABLED,
                                            error = throwable.message,
                                        )
                                        else -> PairingUiState(
                                            phase = PairingPhase.ERROR,
                                            error = throwable.message
                                                ?: "Couldn't finish signing in.",
                                        )
                                    }
                                },
                            )
                            // The loop ends after the exchange whatever its result, so a failed
                            // exchange is not retried here; only start or retry begin again.
                            return@launch
                        }
                        "EXPIRED", "CANCELLED" -> {
                            // CANCELLED is shown as EXPIRED too, and copy keeps the old code in
                            // the state.
                            _uiState.value = _uiState.value.copy(phase = PairingPhase.EXPIRED)
                            return@launch
                        }
                    }
                }
                // Transient network hiccups are absorbed — we keep polling on the next tick.
            }
        }
    }

    /**
     * Cancels the polling loop when the ViewModel is destroyed.
     */
    override fun onCleared() {
        pollingJob?.cancel()
        super.onCleared()
    }

    companion object {
        /** Delay between pairing status checks. */
        private const val POLL_INTERVAL_MS = DisplayRules.PAIRING_POLL_INTERVAL_MS

        /**
         * Lets the screen get this ViewModel with its constructor arguments; the initializer runs
         * only when the provider needs a new instance.
         */
        fun factory(
            authRepository: AuthRepository,
            kind: String,
            siteUrl: String,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer { PairingViewModel(authRepository, kind, siteUrl) }
        }
    }
}
