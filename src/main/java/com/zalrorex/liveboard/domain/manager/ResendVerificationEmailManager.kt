/*
 * Records when a verification email was last resent and allows another only once 60000 ms have
 * passed since then.
 */
package com.zalrorex.liveboard.domain.manager

import kotlinx.coroutines.flow.MutableStateFlow

object ResendVerificationEmailManager {

    const val RESEND_VERIFICATION_EMAIL_INTERVAL = 60000L
    val lastResentDate = MutableStateFlow<Long>(0L)

    fun canReSendEmail(): Boolean {
        return (lastResentDate.value + RESEND_VERIFICATION_EMAIL_INTERVAL) - System.currentTimeMillis() < 0
    }
}
