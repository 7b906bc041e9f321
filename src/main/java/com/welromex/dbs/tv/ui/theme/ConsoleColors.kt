package com.welromex.dbs.tv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand palette of the Welromex console design.
 */
object ConsoleColors {

    // --- Surfaces & ink ---
    val Background = Color(0xFFFAF8F2)
    /**
     * QrCodeImage uses this as its default background, so it must stay much lighter than
     * Foreground for codes to scan.
     */
    val Card = Color(0xFFFFFFFF)
    val Foreground = Color(0xFF171512)
    val Primary = Color(0xFF097B45)
    val OnPrimary = Color(0xFFFFFFFF)
    val Secondary = Color(0xFFF2EFE7)
    val MutedForeground = Color(0xFF6E695F)
    val Destructive = Color(0xFFE7000B)
    val OnDestructive = Color(0xFFFAFAFA)
    val Border = Color(0xFFE3E0D6)

    // --- Functional palettes ---
    val InkMuted = Color(0xFF8C877C)
    val Mint = Color(0xFFE4F1EA)
    val MintForeground = Color(0xFF075C36)
    val Clay = Color(0xFFC4552F)
    val LaneNew = Color(0xFF2563EB)
    val LaneCooking = Color(0xFFD97706)
    val LaneReady = Color(0xFF16A34A)

    // Border tints for warning and late states, reusing the cooking and destructive colors.
    val WarnBorder = Color(0xFFD97706)
    val LateBorder = Color(0xFFE7000B)
}
