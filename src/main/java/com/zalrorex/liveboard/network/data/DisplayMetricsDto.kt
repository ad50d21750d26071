/*
 * Serializable display size and density; absent fields decode to these defaults.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class DisplayMetricsDto(
    var width: Int = 1920,
    var height: Int = 1080,
    var dpi: Float = 4.0f,
)
