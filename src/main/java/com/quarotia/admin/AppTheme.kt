package com.quarotia.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colour literals are ARGB, and the leading FF makes each one fully opaque.
 */
val Purple = Color(0xFFF20F36)
val PurpleSoft = Color(0xFFFF6B82)
val Green = Color(0xFF35D06F)
val Red = Color(0xFFFF5C5C)
val Amber = Color(0xFFFFB547)
val AppBg = Color(0xFF090B0E)
val SurfaceDark = Color(0xFF15191E)
val SurfaceAlt = Color(0xFF1C2127)

@Composable
fun QuaroTiaTheme(content: @Composable () -> Unit) {
    // Always dark, whatever the system setting. Roles not set here keep the darkColorScheme
    // defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Purple,
            secondary = PurpleSoft,
            background = AppBg,
            surface = SurfaceDark,
            error = Red
        ),
        content = content
    )
}
