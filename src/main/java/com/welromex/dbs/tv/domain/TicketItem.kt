/*
 * One ticket line: item, quantity, optional variant and note, add-on names.
 */
package com.welromex.dbs.tv.domain

data class TicketItem(
    val id: String,
    val name: String,
    val quantity: Int,
    val variantName: String?,
    val note: String?,
    val addOns: List<String>,
)
