/*
 * Pairs an optional upcoming plan with its change date; missing JSON fields decode as null.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class UpcomingPlanChangeDto(
    val plan: UpcomingPlanDto? = null,
    val changeDate: Long? = null
)
