package com.welromex.dbs.tv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand palette of the Welromex console design.
 */
object ConsoleColors {

    // --- Surfaces & ink ---
    val background = Color(0xFFFAF8F2)
    /**
     * QrCodeImage uses this as its default background, so it must stay much lighter than
     * foreground for codes to scan.
     */
    val card = Color(0xFFFFFFFF)
    val foreground = Color(0xFF171512)
    val primary = Color(0xFF097B45)
    val onPrimary = Color(0xFFFFFFFF)
    val secondary = Color(0xFFF2EFE7)
    val mutedForeground = Color(0xFF6E695F)
    val destructive = Color(0xFFE7000B)
    val onDestructive = Color(0xFFFAFAFA)
    val border = Color(0xFFE3E0D6)

    // --- Functional palettes ---
    val inkMuted = Color(0xFF8C877C)
    val mint = Color(0xFFE4F1EA)
    val mintForeground = Color(0xFF075C36)
    val clay = Color(0xFFC4552F)
    val laneNew = Color(0xFF2563EB)
    val laneCooking = Color(0xFFD97706)
    val laneReady = Color(0xFF16A34A)

    // Border tints for warning and late states, reusing the cooking and destructive colors.
    val warnBorder = laneCooking
    val lateBorder = destructive

    /** The warning colour: the amber of [warnBorder]. */
    val warn = warnBorder
}
