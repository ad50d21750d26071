/*
 * Free-line tool singleton that reports the pencil icon, the same one the base passes up.
 */
package com.zalrorex.liveboard.actions

import com.zalrorex.liveboard.R

object MarkerTool : FreeLineTool(R.drawable.ic_pencil)
