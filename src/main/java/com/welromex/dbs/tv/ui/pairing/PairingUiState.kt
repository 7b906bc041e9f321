/*
 * One snapshot the pairing screen renders; code, QR link and error stay null unless a phase sets
 * them.
 */
package com.welromex.dbs.tv.ui.pairing

data class PairingUiState(
    val phase: PairingPhase = PairingPhase.STARTING,
    val code: String? = null,
    val qrUrl: String? = null,
    val error: String? = null,
)
