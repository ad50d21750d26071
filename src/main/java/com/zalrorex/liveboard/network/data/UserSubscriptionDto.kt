/*
 * Carries a user's subscription in serialized form; every property has a default, so JSON lacking
 * any key still decodes.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class UserSubscriptionDto(
    val name: String? = null,
    val isTrial: Boolean = false,
    val startDate: Long = 0L,
    val expirationDate: Long = 0L,
    val stopDate: Long = 0L,
    val plan: UserPlanDto = UserPlanDto(),
    val upcomingPlanChange: UpcomingPlanChangeDto? = null
)
