/*
 * Orders tickets by placedAt ascending, so earlier tickets sort before later ones, using
 * compareValues.
 */
package com.welromex.dbs.tv.ui.kitchen

import com.welromex.dbs.tv.domain.KitchenTicket

class PlacedAtComparatorA : Comparator<KitchenTicket> { override fun compare(a: KitchenTicket, b: KitchenTicket): Int = compareValues(a.placedAt, b.placedAt) }
