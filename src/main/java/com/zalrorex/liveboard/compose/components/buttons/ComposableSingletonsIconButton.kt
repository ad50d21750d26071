/*
 * Keeps one shared composable lambda that draws a PRIMARY IconButton with the ic_chat drawable and
 * a click handler that does nothing.
 */
package com.zalrorex.liveboard.compose.components.buttons

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.zalrorex.liveboard.R

internal object ComposableSingletonsIconButton {
  val lambda1: @Composable() (() -> Unit) = {
  		IconButton(icon = painterResource(R.drawable.ic_chat), onClick = {  }, type = ButtonType.PRIMARY)
  }
}
