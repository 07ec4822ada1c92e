/*
 * Holds one reused label for a continue button; its RowScope receiver fits a button's content
 * slot.
 */
package com.britenor.lock.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivityKt {
  val continueLabel: @Composable RowScope.() -> Unit = {
    Text("Continuar")
  }
}
