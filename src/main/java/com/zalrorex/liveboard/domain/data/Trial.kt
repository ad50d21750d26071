/*
 * Carries a trial's expiry flag and remaining time, defaulting to unexpired and zero.
 */
package com.zalrorex.liveboard.domain.data

class Trial (
    val expired: Boolean = false,
    val expiresIn: Long = 0
)
