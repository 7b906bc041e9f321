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
    primary = ConsoleColors.Primary,
    onPrimary = ConsoleColors.OnPrimary,
    primaryContainer = ConsoleColors.Primary,
    onPrimaryContainer = ConsoleColors.OnPrimary,
    inversePrimary = ConsoleColors.Primary,
    secondary = ConsoleColors.Secondary,
    onSecondary = ConsoleColors.Foreground,
    secondaryContainer = ConsoleColors.Secondary,
    onSecondaryContainer = ConsoleColors.Foreground,
    tertiary = ConsoleColors.Primary,
    onTertiary = ConsoleColors.OnPrimary,
    tertiaryContainer = ConsoleColors.Primary,
    onTertiaryContainer = ConsoleColors.OnPrimary,
    background = ConsoleColors.Background,
    onBackground = ConsoleColors.Foreground,
    surface = ConsoleColors.Card,
    onSurface = ConsoleColors.Foreground,
    surfaceVariant = ConsoleColors.Secondary,
    onSurfaceVariant = ConsoleColors.MutedForeground,
    surfaceContainerLowest = ConsoleColors.Card,
    surfaceContainerLow = ConsoleColors.Secondary,
    surfaceContainer = ConsoleColors.Secondary,
    surfaceContainerHigh = ConsoleColors.Secondary,
    surfaceContainerHighest = ConsoleColors.Secondary,
    inverseSurface = ConsoleColors.Foreground,
    inverseOnSurface = ConsoleColors.Background,
    error = ConsoleColors.Destructive,
    onError = ConsoleColors.OnDestructive,
    errorContainer = ConsoleColors.Destructive,
    onErrorContainer = ConsoleColors.OnDestructive,
    outline = ConsoleColors.Border,
    outlineVariant = ConsoleColors.Border,
)

/**
 * Content inside this reads its colors and shapes through MaterialTheme. Anything composed outside
 * it gets the Material 3 defaults instead.
 */
@Composable
fun WelromexTvTheme(content: @Composable () -> Unit) {
    // The container, tertiary and inverse roles reuse the primary, secondary and error colors, so
    // filled containers look like their base role. Every surfaceContainer level above Lowest is
    // the same Secondary tone.
    MaterialTheme(
        colorScheme = WelromexTvColorScheme,
        typography = welromexTvTypography,
        shapes = WelromexShapes,
        content = content,
    )
}
