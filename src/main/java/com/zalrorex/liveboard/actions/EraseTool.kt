/*
 * Eraser tool, shown with the eraser drawable and no extra behaviour.
 */
package com.zalrorex.liveboard.actions

import com.zalrorex.liveboard.R

object EraseTool : Tool(R.drawable.ic_eraser) {

}
