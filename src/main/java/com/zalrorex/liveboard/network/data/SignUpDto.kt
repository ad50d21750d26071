/*
 * Serializable sign-up payload with names, credentials and a nullable role; terms acceptance
 * defaults to true unless the caller passes false.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class SignUpDto(
    val firstName: String,
    val lastName: String,
    val email: String,
    val password: String,
    val role : String?,
    val termsAndPrivacyAccepted: Boolean = true
)
