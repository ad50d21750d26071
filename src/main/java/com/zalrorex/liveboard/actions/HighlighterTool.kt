/*
 * Free-line tool singleton that reports the highlighter drawable as its icon.
 */
package com.zalrorex.liveboard.actions

import com.zalrorex.liveboard.R

object HighlighterTool : FreeLineTool(R.drawable.ic_highlighter)
