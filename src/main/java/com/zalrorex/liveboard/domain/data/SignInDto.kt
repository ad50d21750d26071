/*
 * Carries the email and password pair submitted when signing in.
 */
package com.zalrorex.liveboard.domain.data

data class SignInDto(
    val email: String,
    val password: String
)
