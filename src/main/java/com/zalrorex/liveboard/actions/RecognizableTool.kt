/*
 * Declares a singleton FreeLineTool subclass that only supplies the pencil icon.
 */
package com.zalrorex.liveboard.actions

import com.zalrorex.liveboard.R

object RecognizableTool : FreeLineTool(R.drawable.ic_pencil)
