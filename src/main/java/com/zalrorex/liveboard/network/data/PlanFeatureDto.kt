/*
 * Serializable record of one plan feature: icon and text strings plus separate new and coming-soon
 * flags.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanFeatureDto(
    val icon: String,
    val text: String,
    val showNew: Boolean,
    val showComingSoon: Boolean
)
