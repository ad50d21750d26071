/*
 * Carries the name, email, password and terms acceptance flag submitted at sign-up.
 */
package com.zalrorex.liveboard.domain.data

data class SignUpDto(
    val name: String,
    val email: String,
    val password: String,
    val termsAndPrivacyAccepted: Boolean,
)
