package com.welromex.dbs.tv.domain

/** The three kanban lanes. */
data class KitchenLanes(
    val new: List<KitchenTicket>,
    val cooking: List<KitchenTicket>,
    val ready: List<KitchenTicket>,
)
