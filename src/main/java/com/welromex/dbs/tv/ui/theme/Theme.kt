/*
 * Sets up the app's Material 3 theme from the console palette. A light colour scheme maps each
 * Material role to a ConsoleColors token, and WelromexTvTheme supplies that scheme,
 * WelromexTvTypography and WelromexShapes to MaterialTheme. Composables inside the theme read
 * these values through MaterialTheme. Only the light scheme exists, so nothing here switches
 * colours for a dark system setting.
 */
package com.welromex.dbs.tv.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Material 3 color roles filled with the Welromex console's own semantic tokens.
 * Roles not listed keep their Material 3 defaults.
 */
private val WelromexTvColorScheme: ColorScheme = lightColorScheme(
    primary = ConsoleColors.primary,
    onPrimary = ConsoleColors.onPrimary,
    primaryContainer = ConsoleColors.primary,
    onPrimaryContainer = ConsoleColors.onPrimary,
    inversePrimary = ConsoleColors.primary,
    secondary = ConsoleColors.secondary,
    onSecondary = ConsoleColors.foreground,
    secondaryContainer = ConsoleColors.secondary,
    onSecondaryContainer = ConsoleColors.foreground,
    tertiary = ConsoleColors.primary,
    onTertiary = ConsoleColors.onPrimary,
    tertiaryContainer = ConsoleColors.primary,
    onTertiaryContainer = ConsoleColors.onPrimary,
    background = ConsoleColors.background,
    onBackground = ConsoleColors.foreground,
    surface = ConsoleColors.card,
    onSurface = ConsoleColors.foreground,
    surfaceVariant = ConsoleColors.secondary,
    onSurfaceVariant = ConsoleColors.mutedForeground,
    surfaceContainerLowest = ConsoleColors.card,
    surfaceContainerLow = ConsoleColors.secondary,
    surfaceContainer = ConsoleColors.secondary,
    surfaceContainerHigh = ConsoleColors.secondary,
    surfaceContainerHighest = ConsoleColors.secondary,
    inverseSurface = ConsoleColors.foreground,
    inverseOnSurface = ConsoleColors.background,
    error = ConsoleColors.destructive,
    onError = ConsoleColors.onDestructive,
    errorContainer = ConsoleColors.destructive,
    onErrorContainer = ConsoleColors.onDestructive,
    outline = ConsoleColors.border,
    outlineVariant = ConsoleColors.border,
)

/**
 * Wrap screens in this near the root of the UI, because colour, type and shape lookups outside it
 * fall back to Material defaults instead of the console palette.
 */
@Composable
fun WelromexTvTheme(content: @Composable () -> Unit) {
    // The scheme is a top-level value, so every recomposition passes the same instance. For
    // example, a component on surface gets card white with foreground ink.
    MaterialTheme(
        colorScheme = WelromexTvColorScheme,
        typography = WelromexTvTypography,
        shapes = WelromexShapes,
        content = content,
    )
}
