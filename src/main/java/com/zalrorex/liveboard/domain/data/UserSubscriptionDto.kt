/*
 * Holds a user's subscription state. expiresIn is text, stopDate is a numeric timestamp defaulting
 * to 0, and plan defaults to an empty PlanDto.
 */
package com.zalrorex.liveboard.domain.data

class UserSubscriptionDto(
    val name: String? = null,
    val expiresIn: String? = null,
    val expired: Boolean = false,
    val stopDate: Long = 0, //timestamp
    val plan: PlanDto = PlanDto(),
)
