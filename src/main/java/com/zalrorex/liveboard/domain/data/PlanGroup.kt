/*
 * Groups a list of Plan values under one string id.
 */
package com.zalrorex.liveboard.domain.data

data class PlanGroup(
    val id: String,
    val plans: List<Plan>
)
