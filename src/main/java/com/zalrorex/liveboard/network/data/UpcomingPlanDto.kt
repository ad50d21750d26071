/*
 * Holds a plan's id, name and price as text, each null when absent from the input.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class UpcomingPlanDto(
    val id: String? = null,
    val name: String? = null,
    val price: String? = null
)
