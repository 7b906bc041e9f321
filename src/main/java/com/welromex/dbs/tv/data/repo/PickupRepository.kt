/*
 * Holds the pickup board's orders, board info and connection state as state flows, refreshed from
 * the HTTP API each time the websocket client signals. Consumers are reference-counted: the first
 * one acquires the socket and starts two collectors, and the last one cancels them and releases
 * it. Refresh failures and socket disconnects share one counter, which moves the state to
 * RECONNECTING at the threshold, while a 403 response sets DISABLED.
 */
package com.welromex.dbs.tv.data.repo

import com.welromex.dbs.tv.data.network.TvOrdersApi
import com.welromex.dbs.tv.data.ws.WsClient
import com.welromex.dbs.tv.domain.DisplayRules
import com.welromex.dbs.tv.domain.PickupOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class PickupRepository(
    private val api: TvOrdersApi,
    private val wsClient: WsClient,
    private val appScope: CoroutineScope,
) {
    private val _orders = MutableStateFlow<List<PickupOrder>>(emptyList())
    val orders: StateFlow<List<PickupOrder>> = _orders.asStateFlow()

    /**
     * Starts as CONNECTED, so no problem shows until failures reach the threshold.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.CONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _boardInfo = MutableStateFlow<PickupBoardInfo?>(null)
    val boardInfo: StateFlow<PickupBoardInfo?> = _boardInfo.asStateFlow()

    /**
     * Shared by refreshOnce and onWsDisconnected; a success or a 403 resets it to zero.
     */
    private var consecutiveFailures = 0
    private var consumerCount = 0
    private var messageJob: Job? = null
    private var disconnectsJob: Job? = null

    @Synchronized
    fun addConsumer() {
        consumerCount++
        if (messageJob == null) {
            wsClient.acquire()
            messageJob = appScope.launch {
                wsClient.signal.collect { refreshOnce() }
            }
            disconnectsJob = appScope.launch {
                wsClient.disconnects.collect { onWsDisconnected() }
            }
        }
    }

    @Synchronized
    fun removeConsumer() {
        // Clamped so an unmatched call never makes the count negative.
        consumerCount = (consumerCount - 1).coerceAtLeast(0)
        if (consumerCount == 0) {
            messageJob?.cancel(); messageJob = null
            disconnectsJob?.cancel(); disconnectsJob = null
            wsClient.release()
        }
    }

    private fun onWsDisconnected() {
        // While disabled, disconnects are not counted; only a successful refresh leaves DISABLED.
        if (_connectionState.value == ConnectionState.DISABLED) return
        consecutiveFailures++
        if (consecutiveFailures >= DisplayRules.CONSECUTIVE_FAILURE_THRESHOLD) {
            _connectionState.value = ConnectionState.RECONNECTING
        }
    }

    suspend fun refreshOnce() {
        try {
            val resp = api.pickupBoard()
            // Orders rejected by fromOrNull are dropped instead of failing the whole refresh.
            _orders.value = resp.orders.mapNotNull { PickupOrder.fromOrNull(it) }
            _boardInfo.value = PickupBoardInfo(
                restaurantName = resp.restaurantName,
                branch = resp.branch,
                waitingTrackAudioUrl = resp.waitingTrackAudioUrl,
                announceLanguages = resp.announceLanguages,
            )
            consecutiveFailures = 0
            _connectionState.value = ConnectionState.CONNECTED
        } catch (e: Throwable) {
            if (e.isModuleDisabledResponse()) {
                // 403 表示模块已停用：清零失败计数并标 DISABLED。
                consecutiveFailures = 0
                _connectionState.value = ConnectionState.DISABLED
            } else {
                // The state is left as it is below the threshold; the failure that reaches it sets
                // RECONNECTING.
                consecutiveFailures++
                if (consecutiveFailures >= DisplayRules.CONSECUTIVE_FAILURE_THRESHOLD) {
                    _connectionState.value = ConnectionState.RECONNECTING
                }
            }
        }
    }
}

/**
 * True only for a Retrofit HttpException whose status code is 403.
 */
internal fun Throwable.isModuleDisabledResponse(): Boolean =
    this is HttpException && code() == 403
