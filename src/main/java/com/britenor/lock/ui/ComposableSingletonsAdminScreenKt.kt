package com.britenor.lock.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures no state, so it is built once here and every call site reuses the same
 * instance.
 */
internal object ComposableSingletonsAdminScreenKt {
  /**
   * The LazyItemScope receiver means these can only be called inside a lazy list item block.
   */
  val lambda224143799: @Composable LazyItemScope.() -> Unit = {
    PanelHeader("Status")
  }

  val lambda1521712731: @Composable () -> Unit = {
    Text("Tudo concedido neste aparelho.", style = MaterialTheme.typography.bodyMedium)
  }

  /**
   * Passes lambda1521712731 as the card body, so that text has a single definition.
   */
  val lambda228529522: @Composable LazyItemScope.() -> Unit = {
    SectionCard("Permissões", lambda1521712731)
  }

  /**
   * The RowScope receiver fits Row-based content slots, such as a button's.
   */
  val lambda1370450330: @Composable RowScope.() -> Unit = {
    Text("Escolher aplicativos")
  }

  val lambda356038117: @Composable RowScope.() -> Unit = {
    Text("Resolver")
  }

  val lambda731134562: @Composable () -> Unit = {
    Text("Buscar aplicativo")
  }

  val lambda636367364: @Composable () -> Unit = {
    Text("Todos")
  }

  val lambda2040884594: @Composable RowScope.() -> Unit = {
    Text("Ocultar listados")
  }

  val lambda884765193: @Composable RowScope.() -> Unit = {
    Text("Liberar listados")
  }

  val lambda1701705910: @Composable RowScope.() -> Unit = {
    Text("Proteger Ajustes e instalador de apps")
  }

  val lambda1381208062: @Composable RowScope.() -> Unit = {
    Text("Fechar")
  }

  val lambda1749613062: @Composable LazyItemScope.() -> Unit = {
    PanelHeader("Ajustes")
  }

  val lambda1952622060: @Composable RowScope.() -> Unit = {
    Text("Trocar a senha")
  }

  val lambda373052767: @Composable RowScope.() -> Unit = {
    Text("Ver a tela inicial")
  }

  val lambda1219549582: @Composable RowScope.() -> Unit = {
    Text("Limpar registro")
  }
}
