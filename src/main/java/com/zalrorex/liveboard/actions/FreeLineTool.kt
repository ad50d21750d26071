package com.zalrorex.liveboard.actions

import com.zalrorex.liveboard.R

// The base keeps the pencil icon; each free-line tool reports its own icon through the override.
sealed class FreeLineTool(override val drawableId: Int) : Tool(R.drawable.ic_pencil)
