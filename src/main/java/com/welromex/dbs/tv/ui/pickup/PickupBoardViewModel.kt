/*
 * Combines the repository's order, connection and board-info flows into one screen state, and
 * watches for orders that newly become ready so they can be highlighted briefly and announced. A
 * collector started in init compares each ready set with the previous one. New arrivals go into a
 * flash set that feeds the state, and each arrival gets one announcement. Clearing the model
 * cancels any speech.
 */
package com.welromex.dbs.tv.ui.pickup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welromex.dbs.tv.data.audio.AnnouncementService
import com.welromex.dbs.tv.data.repo.PickupRepository
import com.welromex.dbs.tv.domain.DisplayRules
import com.welromex.dbs.tv.domain.pickupLanesOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PickupBoardViewModel(
    private val pickupRepository: PickupRepository,
    private val announcementService: AnnouncementService,
) : ViewModel() {
    private val _justReady = MutableStateFlow<Set<Int>>(emptySet())
    private val _isLoading = MutableStateFlow(true)
    private var flashJob: Job? = null
    /**
     * Stays null until the first emission that has board info. That first set is only stored as a
     * baseline, so orders already ready at startup are neither flashed nor announced.
     */
    private var previousReadyNumbers: Set<Int>? = null

    /**
     * Emits only after all five flows have emitted. Until then subscribers see a default
     * PickupBoardUiState, and sharing stops 5 seconds after the last subscriber leaves.
     */
    val uiState: StateFlow<PickupBoardUiState> =
        combine(
            pickupRepository.orders,
            pickupRepository.connectionState,
            pickupRepository.boardInfo,
            _justReady,
            _isLoading,
        ) { orders, connection, boardInfo, justReady, isLoading ->
            PickupBoardUiState(
                pickupLanesOf(orders),
                connection,
                boardInfo?.restaurantName,
                boardInfo?.branch,
                justReady,
                isLoading,
            )
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PickupBoardUiState())

    init {
        // Runs in viewModelScope whether or not anyone collects uiState, so announcements keep
        // happening without a subscriber.
        observeReadyArrivals()
    }

    override fun onCleared() {
        // Para a fala quando o board é destruído.
        announcementService.cancelAll()
        super.onCleared()
    }

    private fun observeReadyArrivals() {
        viewModelScope.launch {
            combine(pickupRepository.orders, pickupRepository.boardInfo) { orders, boardInfo ->
                orders to boardInfo
            }.collect { (orders, boardInfo) ->
                // Nothing has loaded yet: the empty placeholder list is no baseline.
                if (boardInfo == null) return@collect
                // Loading ends at the first emission with board info, even when there are no
                // orders.
                _isLoading.value = false
                val readyNow = pickupLanesOf(orders).ready
                val readyNumbers = readyNow.map { it.orderNumber }.toSet()
                val previous = previousReadyNumbers
                previousReadyNumbers = readyNumbers
                if (previous == null) return@collect // poll inicial: nao avisa
                // Example: previous {3,5} and ready now {5,7,8} give arrivals 7 and 8. Order 3
                // leaving triggers nothing.
                val arrived = readyNow.filter { it.orderNumber !in previous }
                if (arrived.isEmpty()) return@collect

                flash(arrived.map { it.orderNumber }.toSet())
                // Makes one announceReady call per arrival, in ready-list order.
                arrived.forEach { order ->
                    announcementService.announceReady(
                        order.orderNumber,
                        order.customerName,
                        boardInfo.announceLanguages,
                        boardInfo.waitingTrackAudioUrl,
                    )
                }
            }
        }
    }

    private fun flash(numbers: Set<Int>) {
        flashJob?.cancel()
        // Cancelling the pending clear and merging keeps earlier numbers lit. The whole set then
        // clears READY_FLASH_MS after the latest arrival.
        _justReady.value = _justReady.value + numbers
        flashJob = viewModelScope.launch {
            delay(DisplayRules.READY_FLASH_MS)
            _justReady.value = emptySet()
        }
    }

    /** Registra a tela como consumidora do poll. */
    fun startPolling() {
        pickupRepository.addConsumer()
    }

    fun stopPolling() {
        pickupRepository.removeConsumer()
    }

    companion object {
        fun factory(
            pickupRepository: PickupRepository,
            announcementService: AnnouncementService,
        ): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { PickupBoardViewModel(pickupRepository, announcementService) }
            }
    }
}
