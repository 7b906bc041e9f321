/*
 * Groups pickup orders into a preparing list and a ready list.
 */
package com.welromex.dbs.tv.domain

data class PickupLanes(
    val preparing: List<PickupOrder>,
    val ready: List<PickupOrder>,
)
