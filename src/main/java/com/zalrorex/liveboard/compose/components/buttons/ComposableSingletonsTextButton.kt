/*
 * Keeps one shared composable lambda that draws a TextButton labelled "Text Button", with ic_chat
 * as leading icon and a click that does nothing.
 */
package com.zalrorex.liveboard.compose.components.buttons

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.zalrorex.liveboard.R

internal object ComposableSingletonsTextButton {
  val lambda1: @Composable() (() -> Unit) = {
  		TextButton(text = "Text Button", onClick = {  }, leadingIcon = painterResource(R.drawable.ic_chat))
  }
}
