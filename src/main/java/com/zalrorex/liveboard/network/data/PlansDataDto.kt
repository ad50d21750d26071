/*
 * Serializable container pairing monthly and yearly lists of plans.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class PlansDataDto(
    val monthly: List<PlanDto>,
    val yearly: List<PlanDto>
)
