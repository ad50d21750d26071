/*
 * Keeps shared composable lambdas: lambda2 draws a Button whose click does nothing and whose
 * content is the empty lambda1.
 */
package com.zalrorex.liveboard.compose.components.buttons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsButton {
  val lambda1: @Composable() (RowScope.() -> Unit) = {
  }

  val lambda2: @Composable() (() -> Unit) = {
  		Button(onClick = {  }, content = lambda1)
  }
}
