package com.zalrorex.liveboard.actions

/**
 * A single shared instance that overrides nothing, so it behaves exactly as FreeLineTool.
 */
object RecognizableTool : FreeLineTool()
