/*
 * Serializable user record; id, email and name default to null when absent.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable data class UserDto(
    val id: String? = null,
    val email: String? = null,
    val name: String? = null
)
