/*
 * Serializable description of a plan, with its features, permissions and optional store and
 * payment details.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * On decoding, isRecommended, permissions, paymentLink and currencies may be missing and take
 * their defaults; every other key must be present, even where null is allowed.
 */
@Serializable
data class PlanDto(
    val id: String,
    val googleProductId: String?,
    val name: String,
    val description: String,
    val basePlanId: String?,
    val features: List<PlanFeatureDto>,
    val isRecommended: Boolean = true,
    val permissions: PermissionsDto = PermissionsDto(),
    val paymentLink: String? = null,
    val currencies: List<String>? = null,
    val planGroupReference: String,
)
