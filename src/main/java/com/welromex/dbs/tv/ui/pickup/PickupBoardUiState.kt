/*
 * Immutable snapshot of the pickup board screen: order lanes, connection status, header names,
 * newly ready order numbers and a loading flag.
 */
package com.welromex.dbs.tv.ui.pickup

import com.welromex.dbs.tv.data.repo.ConnectionState
import com.welromex.dbs.tv.domain.PickupLanes

/**
 * The defaults describe a screen that is still loading, with no orders and a connected status.
 */
data class PickupBoardUiState(
    val lanes: PickupLanes = PickupLanes(preparing = emptyList(), ready = emptyList()),
    val connectionState: ConnectionState = ConnectionState.CONNECTED,
    val restaurantName: String? = null,
    val branch: String? = null,
    val justReadyOrderNumbers: Set<Int> = emptySet(),
    val isLoading: Boolean = true,
)
