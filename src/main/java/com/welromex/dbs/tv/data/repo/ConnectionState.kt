/*
 * Lists three connection states: connected, reconnecting and disabled.
 */
package com.welromex.dbs.tv.data.repo

enum class ConnectionState { CONNECTED, RECONNECTING, DISABLED }
