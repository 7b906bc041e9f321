/*
 * Keeps the kitchen screen's tickets, order audio settings and connection state as state flows,
 * refetching all of them from the orders API whenever the WebSocket signals. Consumers are
 * reference-counted: the first addConsumer acquires the socket and starts two collectors, and the
 * removal that brings the count to zero cancels them and releases the socket. Failed fetches and
 * disconnects share one failure counter, which switches the state to RECONNECTING at the
 * threshold. A module-disabled error sets DISABLED, which later disconnects leave untouched until
 * a fetch succeeds.
 */
package com.welromex.dbs.tv.data.repo

import com.welromex.dbs.tv.data.network.OrderStatusUpdateRequest
import com.welromex.dbs.tv.data.network.TvOrdersApi
import com.welromex.dbs.tv.data.ws.WsClient
import com.welromex.dbs.tv.domain.DisplayRules
import com.welromex.dbs.tv.domain.KitchenTicket
import com.welromex.dbs.tv.domain.OrderStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class KitchenRepository(
    private val api: TvOrdersApi,
    private val wsClient: WsClient,
    private val appScope: CoroutineScope,
) {
    /** Null until the first feed arrives, so no one takes the placeholder for the kitchen's tickets. */
    private val _tickets = MutableStateFlow<List<KitchenTicket>?>(null)
    val tickets: StateFlow<List<KitchenTicket>?> = _tickets.asStateFlow()

    /**
     * Starts as CONNECTED and only leaves it through the failure threshold or a disabled response.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.CONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _kitchenOrderAudioUrl = MutableStateFlow<String?>(null)
    val kitchenOrderAudioUrl: StateFlow<String?> = _kitchenOrderAudioUrl.asStateFlow()

    private val _kitchenOrderRingSeconds = MutableStateFlow(DisplayRules.DEFAULT_RING_SECONDS)
    val kitchenOrderRingSeconds: StateFlow<Int> = _kitchenOrderRingSeconds.asStateFlow()

    private var messageJob: Job? = null
    private var disconnectsJob: Job? = null
    /**
     * Changed only inside the synchronized methods, so the count and both jobs stay consistent
     * with each other.
     */
    private var consumerCount = 0
    /**
     * Counts fetch failures and disconnects since the last success, and is reset by a success or a
     * disabled response.
     */
    private var consecutiveFailures = 0

    /** Reference-counted: the first consumer acquires the WebSocket and starts listening. */
    @Synchronized
    fun addConsumer() {
        consumerCount++
        if (messageJob == null) {
            wsClient.acquire()
            messageJob = appScope.launch {
                // Each signal triggers a full refetch, and the signal's own value is ignored.
                wsClient.signal.collect { refreshOnce() }
            }
            disconnectsJob = appScope.launch {
                wsClient.disconnects.collect { onWsDisconnected() }
            }
        }
    }

    /** When the last consumer leaves, stops listening and releases the WebSocket. */
    @Synchronized
    fun removeConsumer() {
        // Clamped so an unmatched removal cannot leave the count at -1; otherwise the next add
        // would make it 0 and its matching remove -1, and the socket would never be released.
        consumerCount = (consumerCount - 1).coerceAtLeast(0)
        if (consumerCount == 0) {
            messageJob?.cancel()
            messageJob = null
            disconnectsJob?.cancel()
            disconnectsJob = null
            wsClient.release()
        }
    }

    private fun onWsDisconnected() {
        // If the module is known-disabled, leave state alone
        if (_connectionState.value == ConnectionState.DISABLED) return
        // With threshold N, the Nth disconnect in a row without a successful fetch switches to
        // RECONNECTING, and only a later successful refreshOnce returns to CONNECTED.
        consecutiveFailures++
        if (consecutiveFailures >= DisplayRules.CONSECUTIVE_FAILURE_THRESHOLD) {
            _connectionState.value = ConnectionState.RECONNECTING
        }
    }

    suspend fun refreshOnce() {
        try {
            val resp = api.kitchenOrders()
            // Orders that fromOrNull rejects are dropped instead of failing the refresh, and an
            // empty response gives an empty list rather than null.
            _tickets.value = resp.orders.mapNotNull { KitchenTicket.fromOrNull(it) }
            _kitchenOrderAudioUrl.value = resp.kitchenOrderAudioUrl
            _kitchenOrderRingSeconds.value = resp.kitchenOrderRingSeconds
            consecutiveFailures = 0
            _connectionState.value = ConnectionState.CONNECTED
        } catch (e: Throwable) {
            // Resetting here means a board that is re-enabled does not start already near the
            // RECONNECTING threshold.
            if (e.isModuleDisabledResponse()) {
                consecutiveFailures = 0
                _connectionState.value = ConnectionState.DISABLED
                return
            }
            // On any failure the previous tickets and audio values stay published.
            consecutiveFailures++
            if (consecutiveFailures >= DisplayRules.CONSECUTIVE_FAILURE_THRESHOLD) {
                _connectionState.value = ConnectionState.RECONNECTING
            }
        }
    }

    suspend fun updateStatus(orderId: String, status: OrderStatus, cancelReason: String? = null): Result<Unit> {
        return runCatching {
            api.updateKitchenOrderStatus(
                orderId,
                OrderStatusUpdateRequest(status.name, cancelReason),
            )
            // Immediate refresh
            refreshOnce()
        }
    }
}
