/*
 * Holds the app's fixed colour constants and wraps content in a dark Material 3 theme built from
 * some of them.
 */
package com.quarotia.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val accent = Color(0xFFF20F36)
val accentSoft = Color(0xFFFF6B82)
val green = Color(0xFF35D06F)
val red = Color(0xFFFF5C5C)
val amber = Color(0xFFFFB547)
val appBg = Color(0xFF090B0E)
val surfaceDark = Color(0xFF15191E)
val surfaceAlt = Color(0xFF1C2127)

@Composable
fun QuaroTiaTheme(content: @Composable () -> Unit) {
    // Only primary, secondary, background, surface and error are overridden, so every other role
    // keeps the dark scheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent,
            secondary = accentSoft,
            background = appBg,
            surface = surfaceDark,
            error = red
        ),
        content = content
    )
}
