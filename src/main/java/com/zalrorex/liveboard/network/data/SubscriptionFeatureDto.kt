/*
 * Serializable record carrying a single required, non-null feature name string.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionFeatureDto(
    val name: String,
)
