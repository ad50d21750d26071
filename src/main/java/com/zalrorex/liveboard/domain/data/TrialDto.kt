/*
 * Holds trial state; when fields are absent it reads as not expired, with expiresIn of 0.
 */
package com.zalrorex.liveboard.domain.data

class TrialDto(
    val expired: Boolean = false,
    val expiresIn: Long = 0
)
