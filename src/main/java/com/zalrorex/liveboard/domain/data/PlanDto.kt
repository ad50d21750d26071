/*
 * Pairs a plan id and free flag with its permissions, which default to PermissionsDto().
 */
package com.zalrorex.liveboard.domain.data

class PlanDto(
    val id: String? = null,
    val isFree: Boolean = false,
    val permissions: PermissionsDto = PermissionsDto(),
)
