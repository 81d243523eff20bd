/*
 * The settings screen's Material 3 theme: light or dark colour scheme following the system.
 */
package io.github.pridavel.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Wraps content in MaterialTheme. isSystemInDarkTheme is read on each composition, so a system
 * switch recomposes with the other scheme. Only primary is overridden; every other colour role
 * keeps the library defaults.
 */
@Composable
fun XhsHiderTheme(content: @Composable () -> Unit) {
    val colors = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = Color(0xFFFF7A8C))
    } else {
        lightColorScheme(primary = Color(0xFFE02441))
    }
    MaterialTheme(colorScheme = colors, content = content)
}
