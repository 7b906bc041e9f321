/*
 * Exception with a fixed message saying the restaurant disabled this board.
 */
package com.welromex.dbs.tv.data.repo

class PairingDisabledException : Exception("This board has been disabled by the restaurant.")
