/*
 * Serializable plan record pairing pricing with its permissions and feature list.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable data class UserPlanDto(
    val id: String? = null,
    val isFree: Boolean = false,
    val googleProductId: String? = null,
    val price: String = "0",
    val permissions: PermissionsDto = PermissionsDto(),
    val features: List<SubscriptionFeatureDto> = emptyList()
)
