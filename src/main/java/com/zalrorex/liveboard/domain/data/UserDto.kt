/*
 * Holds a basic user identity in which every field is optional and defaults to null.
 */
package com.zalrorex.liveboard.domain.data

class UserDto(
    val id: String? = null,
    val email: String? = null,
    val name: String? = null
)
