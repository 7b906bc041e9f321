/*
 * Formats minutes as text: 45 gives 45m, and 125 gives 2h 05m.
 */
package com.welromex.dbs.tv.ui.common

fun formatElapsed(minutes: Long): String =
    if (minutes < 60) "${minutes}m" else "${minutes / 60}h ${(minutes % 60).toString().padStart(2, '0')}m"
