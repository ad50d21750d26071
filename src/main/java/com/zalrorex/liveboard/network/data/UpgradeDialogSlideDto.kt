/*
 * Serializable slide record whose four nullable string fields decode to null when absent from the
 * input.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class UpgradeDialogSlideDto(
    val type: String? = null,
    val url: String? = null,
    val title: String? = null,
    val body: String? = null,
)
