/*
 * Holds reused labels for the unlock screen: buttons for biometrics and a forgotten PIN, plus a
 * recovery-code prompt with confirm and cancel buttons.
 */
package com.britenor.lock.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUnlockActivityKt {
  val useBiometricsLabel: @Composable RowScope.() -> Unit = {
    Text("Usar biometria")
  }

  val forgotPinLabel: @Composable RowScope.() -> Unit = {
    Text("Esqueci a senha")
  }

  val recoveryConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Liberar")
  }

  val recoveryCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
  }

  /**
   * Unlike the button labels above, it has no receiver, so it fits slots that expect a plain
   * composable.
   */
  val recoveryTitle: @Composable () -> Unit = {
    Text("Código de recuperação")
  }

  val recoveryCodeLabel: @Composable () -> Unit = {
    Text("Código")
  }
}
