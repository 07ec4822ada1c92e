/*
 * Shared brand colors as ARGB hex constants, used by the dark color scheme and the launcher's text
 * and icons.
 */
package com.britenor.lock.ui

import androidx.compose.ui.graphics.Color

object CmxBrand {
    val Orange = Color(0xFFFA7A1E)
    val OrangeDark = Color(0xFFD96412)
    val Graphite = Color(0xFF16181D)
    val Surface = Color(0xFF1E2127)
    val SurfaceVariant = Color(0xFF2A2E36)
    val White = Color(0xFFFFFFFF)
    val Muted = Color(0xFF9BA3B0)
}
