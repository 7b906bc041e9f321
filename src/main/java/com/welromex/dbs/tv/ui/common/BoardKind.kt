package com.welromex.dbs.tv.ui.common

/** Which board the header is shown for; selects the label of the mode pill. */
enum class BoardKind { KITCHEN, PICKUP }
