/*
 * Lists the stages a pairing attempt can be in, from start through success and failure.
 */
package com.welromex.dbs.tv.ui.pairing

enum class PairingPhase { STARTING, WAITING, EXCHANGING, EXPIRED, DISABLED, ERROR }
