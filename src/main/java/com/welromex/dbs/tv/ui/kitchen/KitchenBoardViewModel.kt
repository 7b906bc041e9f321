package com.welromex.dbs.tv.ui.kitchen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welromex.dbs.tv.data.audio.AlertSound
import com.welromex.dbs.tv.data.repo.KitchenRepository
import com.welromex.dbs.tv.domain.KitchenTicket
import com.welromex.dbs.tv.domain.OrderStatus
import com.welromex.dbs.tv.domain.kitchenLanesOf
import com.welromex.dbs.tv.domain.nextKitchenStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/** Emits the current epoch-millis once a second so elapsed timers re-render live. */
internal val clockTick: Flow<Long> = flow {
    while (true) {
        emit(System.currentTimeMillis())
        // Delay follows emit, so the first timestamp arrives without waiting.
        delay(1_000L)
    }
}

/**
 * ViewModel for the Kitchen Display screen.
 *
 * Responsibilities:
 *  - Exposes [uiState] — lanes + connection state + an action error + clock + loading flag.
 *  - [startPolling] / [stopPolling] register and unregister this screen as a
 *    consumer of the repository's polling.
 *  - [advance] / [cancel] move a ticket along the lifecycle.
 *  - Rings the arrival alert when a new ticket shows up in the cooking lane.
 */
class KitchenBoardViewModel(
    private val kitchenRepository: KitchenRepository,
    private val alertSound: AlertSound
) : ViewModel() {

    // Tracks which cooking-lane ticket ids we have already seen so we can detect a
    // NEW id arriving in the cooking lane. Null = the first emission has not been
    // seen yet, so the initial card set is NEVER treated as "new".
    private var previousCookingIds: Set<String>? = null

    // A one-shot action error surfaced to the board, dismissible.
    private val _actionError = MutableStateFlow<String?>(null)

    /** True until the first ticket list is delivered. */
    private val _isLoading = MutableStateFlow(true)

    // Ticket ids this device advanced itself. A self-advanced ticket arriving in
    // Cooking does not ring. Pruned against the observed cooking lane so an id can
    // never leak from a finished ticket to an unrelated later one.
    private val selfAdvancedIds = mutableSetOf<String>()

    // The ticket ids whose arrival is currently ringing on this device. The ring
    // clears once none of them is still ACCEPTED.
    private val ringingForIds = mutableSetOf<String>()

    /** Lanes + connection + error + clock + loading flag. The clock ticks once a
     *  second so every card's elapsed time re-renders. */
    val uiState: StateFlow<KitchenBoardUiState> = combine(
        kitchenRepository.tickets,
        kitchenRepository.connectionState,
        _actionError,
        combine(clockTick, _isLoading) { now, loading -> now to loading }
    ) { tickets, connection, actionError, (nowMillis, loading) ->
        KitchenBoardUiState(
            lanes        = kitchenLanesOf(tickets.orEmpty()),
            connectionState = connection,
            actionError  = actionError,
            nowMillis    = nowMillis,
            isLoading    = loading
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = KitchenBoardUiState()
    )

    /**
     * Register this screen as a polling consumer. Called when the screen becomes
     * visible — NOT from `init`.
     */
    fun startPolling() = kitchenRepository.addConsumer()

    /** Stop polling for this screen. Also silences a ringing alert so the siren
     *  never outlives the screen that started it. */
    fun stopPolling() {
        alertSound.stop()
        kitchenRepository.removeConsumer()
    }

    init {
        // Runs for the whole view model lifetime, independent of uiState subscribers, and is the
        // only place the loading flag turns false.
        observeArrivals()
    }

    override fun onCleared() {
        // Never let the alert outlive the view model.
        ringingForIds.clear()
        alertSound.stop()
        super.onCleared()
    }

    /**
     * Watches the cooking-lane id set. The first observed emission is a baseline
     * and never rings; a later emission holding ids we had never seen rings once,
     * unless this device advanced one of them itself. While ringing, the alert is
     * stopped once no ringing ticket is still ACCEPTED.
     */
    private fun observeArrivals() {
        viewModelScope.launch {
            kitchenRepository.tickets.collect { tickets ->
                if (tickets == null) return@collect
                _isLoading.value = false  // first ticket list → no longer "loading"
                val nowCooking = kitchenLanesOf(tickets).cooking
                val nowIds = nowCooking.map { it.id }.toSet()
                val before = previousCookingIds
                // Stored before the baseline check so the first emission becomes the comparison
                // point for the next one.
                previousCookingIds = nowIds

                if (before == null) {
                    // First emission: the baseline. Cards already in Cooking at
                    // open time ring for no one.
                    selfAdvancedIds.retainAll(nowIds)
                    return@collect
                }

                // Plain set difference: before {A, B}, now {B, C} gives {C}. An id that leaves
                // Cooking and comes back counts as new again.
                val newIds = nowIds - before
                var started = false
                // One self-advanced id silences the whole batch: before {A}, now {A, B, C} with B
                // self-advanced gives no ring for C either.
                if (newIds.isNotEmpty() && newIds.none { it in selfAdvancedIds }) {
                    // New ids arrived that THIS device did not advance itself → ring.
                    ringingForIds.clear()
                    ringingForIds.addAll(newIds)
                    started = true
                    // Audio URL and interval are read at ring time, so a changed setting applies
                    // from the next arrival.
                    alertSound.ring(
                        audioUrl = kitchenRepository.kitchenOrderAudioUrl.value,
                        intervalSeconds = kitchenRepository.kitchenOrderRingSeconds.value
                    )
                }
                // Skipped on the emission that started the ring, so a fresh ring is never stopped
                // in the same pass.
                if (!started && ringingForIds.isNotEmpty()) {
                    // The alert is already ringing: silence it once none of the
                    // ringing tickets is still ACCEPTED.
                    val stillAccepted = ringingForIds.any { id ->
                        tickets.any { it.id == id && it.status == OrderStatus.ACCEPTED }
                    }
                    // A ringing id absent from the list counts as not ACCEPTED, so a vanished
                    // ticket also ends the ring.
                    if (!stillAccepted) {
                        ringingForIds.clear()
                        alertSound.stop()
                    }
                }
                // Prune so an id cannot leak from a finished ticket to an
                // unrelated later one.
                selfAdvancedIds.retainAll(nowIds)
            }
        }
    }

    /**
     * Move a ticket one step along the kitchen lifecycle. A no-op where
     * [nextKitchenStatus] returns null, so a stale tap can't touch a terminal ticket.
     */
    fun advance(ticket: KitchenTicket) {
        // Returns before touching the alert, so a tap on a terminal ticket leaves a ring going and
        // claims no id.
        val next = nextKitchenStatus(ticket.status) ?: return
        // Remember that THIS device moved the ticket so the arrival observer's
        // cooking-lane diff stays silent for it.
        selfAdvancedIds += ticket.id
        // Silence the siren on user intent — an explicit tap is itself a
        // kitchen acknowledgement.
        ringingForIds.clear()
        // Stopped before the write starts, so silencing never waits on the network.
        alertSound.stop()
        viewModelScope.launch {
            // On success the id stays claimed until an emission without it in Cooking prunes it.
            kitchenRepository.updateStatus(ticket.id, next).onFailure { e ->
                // The write did not land — do NOT leave the id claimed.
                selfAdvancedIds.remove(ticket.id)
                // The fallback text covers exceptions that carry no message.
                _actionError.value = e.message ?: "Couldn't update this order. Try again."
            }
        }
    }

    /**
     * Cancel a ticket with the given reason.
     */
    fun cancel(ticket: KitchenTicket, reason: String?) {
        // Silence the siren on user intent. Does NOT touch selfAdvancedIds since
        // no move into Cooking happened.
        ringingForIds.clear()
        alertSound.stop()
        viewModelScope.launch {
            // Failures land in the shared actionError banner.
            kitchenRepository.updateStatus(ticket.id, OrderStatus.CANCELLED, reason)
                .onFailure { e ->
                    _actionError.value = e.message ?: "Couldn't cancel this order. Try again."
                }
        }
    }

    /** Silence the looping alert. */
    fun silenceAlert() {
        // Clearing the set stops the observer re-checking these ids; the next new arrival can
        // still ring.
        ringingForIds.clear()
        alertSound.stop()
    }

    /** Clear the dismissible action-error banner once the user has seen it. */
    fun dismissError() {
        // Null hides the banner; a later failure sets it again.
        _actionError.value = null
    }

    companion object {
        /**
         * Manual factory that builds the view model with its dependencies.
         */
        fun factory(kitchenRepository: KitchenRepository, alertSound: AlertSound): ViewModelProvider.Factory =
            viewModelFactory {
                // Each ViewModelStore gets its own instance, while the repository and alert sound
                // passed here are shared.
                initializer {
                    KitchenBoardViewModel(
                        kitchenRepository = kitchenRepository,
                        alertSound = alertSound
                    )
                }
            }
    }
}
