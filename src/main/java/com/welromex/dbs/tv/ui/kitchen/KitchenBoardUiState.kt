/*
 * Holds one immutable snapshot of the kitchen board screen: its three lanes, connection status, an
 * optional action error, a clock reading and a loading flag.
 */
package com.welromex.dbs.tv.ui.kitchen

import com.welromex.dbs.tv.data.repo.ConnectionState
import com.welromex.dbs.tv.domain.KitchenLanes

/**
 * The default for nowMillis is read from the wall clock only when an instance is built without
 * one, because copy() keeps the existing value.
 */
data class KitchenBoardUiState(
    // Starts as an empty state with `isLoading` set.
    val lanes: KitchenLanes = KitchenLanes(emptyList(), emptyList(), emptyList()),
    val connectionState: ConnectionState = ConnectionState.CONNECTED,
    val actionError: String? = null,
    val nowMillis: Long = System.currentTimeMillis(),
    val isLoading: Boolean = true,
)
