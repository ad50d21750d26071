/*
 * Serializable holder for two group lists, each nullable and defaulting to null when absent.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupsDataDto(
    val my: List<GroupDto>? = null,
    val invited: List<GroupDto>? = null
)
