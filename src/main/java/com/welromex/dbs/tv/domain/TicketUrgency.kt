/*
 * Three urgency levels for a ticket, declared from NORMAL to LATE.
 */
package com.welromex.dbs.tv.domain

enum class TicketUrgency { NORMAL, WARN, LATE }
