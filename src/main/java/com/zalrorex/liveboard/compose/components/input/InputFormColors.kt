/*
 * Groups four per-state color sets, one each for container, stroke, title and supporting text.
 */
package com.zalrorex.liveboard.compose.components.input

data class InputFormColors(
    val containerColor: InputFormColorState,
    val strokeColor: InputFormColorState,
    val titleColor: InputFormColorState,
    val supportingTextColor: InputFormColorState,
)
