/*
 * Holds one plan's details as an immutable value that kotlinx.serialization can encode and decode.
 */
package com.zalrorex.liveboard.domain.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires every field, since none has a default; only basePlanId and outsidePaymentLink
 * accept null.
 */
@Serializable
data class Plan(
    val id: String,
    val name: String,
    val description: String,
    val basePlanId: String?,
    val features: List<PlanFeature>,
    val isRecommended: Boolean,
    val productId: String,
    val priceWithCode: String,
    val price: Long,
    val period: String,
    val trialPeriod: String,
    val canActivateTrial: Boolean,
    val outsidePaymentLink: String?
)
