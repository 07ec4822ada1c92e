/*
 * Holds fixed composable lambdas for the admin screen: section headers, a card shown when every
 * permission is granted, and labels for its buttons and search field. Each lambda is created once,
 * when the object is first used, and the same instance is then reused, so callers get an identical
 * lambda on every recomposition. Lambdas with a RowScope receiver fit button content,
 * LazyItemScope ones fit lazy list items, and plain ones fit slots that take no receiver.
 */
package com.britenor.lock.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAdminScreenKt {
  val statusHeader: @Composable LazyItemScope.() -> Unit = {
    PanelHeader("Status")
  }

  /**
   * Has no receiver, which lets allGrantedCard pass it directly as the card body.
   */
  val allGrantedText: @Composable () -> Unit = {
    Text("Tudo concedido neste aparelho.", style = MaterialTheme.typography.bodyMedium)
  }

  /**
   * Passes allGrantedText as the card body, so that text has a single definition.
   */
  val allGrantedCard: @Composable LazyItemScope.() -> Unit = {
    SectionCard("Permissões", allGrantedText)
  }

  val chooseAppsLabel: @Composable RowScope.() -> Unit = {
    Text("Escolher aplicativos")
  }

  val fixLabel: @Composable RowScope.() -> Unit = {
    Text("Resolver")
  }

  val searchAppLabel: @Composable () -> Unit = {
    Text("Buscar aplicativo")
  }

  val allFilterLabel: @Composable () -> Unit = {
    Text("Todos")
  }

  val hideListedLabel: @Composable RowScope.() -> Unit = {
    Text("Ocultar listados")
  }

  val freeListedLabel: @Composable RowScope.() -> Unit = {
    Text("Liberar listados")
  }

  val protectSystemAppsLabel: @Composable RowScope.() -> Unit = {
    Text("Proteger Ajustes e instalador de apps")
  }

  val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Fechar")
  }

  val settingsHeader: @Composable LazyItemScope.() -> Unit = {
    PanelHeader("Ajustes")
  }

  val changePinLabel: @Composable RowScope.() -> Unit = {
    Text("Trocar a senha")
  }

  val showLauncherLabel: @Composable RowScope.() -> Unit = {
    Text("Ver a tela inicial")
  }

  val clearLogLabel: @Composable RowScope.() -> Unit = {
    Text("Limpar registro")
  }
}
