/*
 * Defines the fixed set of top-level screens, each pairing a display title with a Material icon
 * for navigation.
 */
package com.quarotia.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets the entries order that any code iterating the screens will see.
 */
enum class AppScreen(val title: String, val icon: ImageVector) {
    Home("Home", Icons.Default.Home),
    Courses("Courses", Icons.AutoMirrored.Filled.MenuBook),
    Students("Students", Icons.Default.Groups),
    Statistics("Statistics", Icons.Default.BarChart),
    Settings("Settings", Icons.Default.Settings)
}
