/*
 * Maps the CmxBrand palette onto a Material 3 dark color scheme, and CmxLockTheme applies it to
 * the content wrapped by both activities.
 */
package com.britenor.lock.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here keep darkColorScheme's defaults, and the scheme is built once rather than
 * on each composition.
 */
private val colors = darkColorScheme(
    primary = CmxBrand.Orange,
    onPrimary = Color(0xFF1A0E03),
    primaryContainer = Color(0xFF9C4A0C),
    onPrimaryContainer = CmxBrand.White,
    secondary = CmxBrand.SurfaceVariant,
    onSecondary = CmxBrand.White,
    secondaryContainer = CmxBrand.SurfaceVariant,
    onSecondaryContainer = CmxBrand.White,
    surface = CmxBrand.Surface,
    onSurface = CmxBrand.White,
    surfaceVariant = CmxBrand.SurfaceVariant,
    onSurfaceVariant = CmxBrand.Muted,
    background = CmxBrand.Graphite,
    onBackground = CmxBrand.White,
    error = Color(0xFFFF6B5A),
    onError = Color(0xFF1A0E03),
    outline = Color(0xFF3A3F49),
)

@Composable
fun CmxLockTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
