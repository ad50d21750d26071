/*
 * Holds one group record for kotlinx serialization, where only id is required and every other
 * field may be absent.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * Because each optional field defaults to null, input missing those keys still decodes, leaving
 * them null.
 */
@Serializable
data class GroupDto(
    val id: String,
    val name: String? = null,
    val ownerId: String? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val contacts: List<String>? = null,
    val invited: List<String>? = null,
    val colors: List<String>? = null
)
