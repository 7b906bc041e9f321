package com.welromex.dbs.tv.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.welromex.dbs.tv.R

// Every weight below is backed by the same bundled variable "Plus Jakarta Sans" font file.
val PlusJakartaSansFamily = FontFamily(
    plusJakartaSansWeight(FontWeight.Normal),
    plusJakartaSansWeight(FontWeight.Medium),
    plusJakartaSansWeight(FontWeight.SemiBold),
    plusJakartaSansWeight(FontWeight.Bold),
    plusJakartaSansWeight(FontWeight.ExtraBold),
)

/**
 * Compose picks the listed weight nearest to a request, so unlisted weights such as Light or Black
 * render as Normal or ExtraBold.
 */
private fun plusJakartaSansWeight(weight: FontWeight): Font = Font(
    resId = R.font.plus_jakarta_sans_variable,
    weight = weight,
    // Pins the variable font's wght axis to the requested weight.
    variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
)
