package com.britenor.lock.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUnlockActivityKt {
  /**
   * These RowScope label lambdas fit Row-based content slots and capture nothing.
   */
  val lambda744431293: @Composable RowScope.() -> Unit = {
    Text("Usar biometria")
  }

  val lambda940150888: @Composable RowScope.() -> Unit = {
    Text("Esqueci a senha")
  }

  val lambda1258079394: @Composable RowScope.() -> Unit = {
    Text("Liberar")
  }

  val lambda883781084: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
  }

  /**
   * Having no receiver, these fit plain composable slots such as field labels.
   */
  val lambda327999593: @Composable () -> Unit = {
    Text("Código de recuperação")
  }

  val lambda759495098: @Composable () -> Unit = {
    Text("Código")
  }
}
