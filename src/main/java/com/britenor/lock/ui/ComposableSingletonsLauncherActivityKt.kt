/*
 * Holds one reused composable that draws the admin panel's settings icon in the muted brand
 * colour; the string is its accessibility description.
 */
package com.britenor.lock.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLauncherActivityKt {
  val adminPanelIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Settings, "Painel do administrador", tint = CmxBrand.Muted)
  }
}
