package com.zalrorex.liveboard.domain.data

import com.zalrorex.liveboard.network.data.AcceptDocsDto
import java.io.Serializable

/**
 * Every field except documentsToAccept has a default; that one must always be passed, though it
 * may be null.
 */
class AccountDto(
        val id: String,
        val name: String? = null,
        val email: String? = null,
        val profileImageUrl: String? = null,
        val verified: Boolean = false,
        val subscription: UserSubscriptionDto = UserSubscriptionDto(),
        val trial: TrialDto? = null,
        val organizationId: String? = null,
        val createdAt: Long = 0,
        val supportEmail: String? = null,
        val isExternal: Boolean = false,
        val shouldRequestPersonalInformation: Boolean = false,
        val documentsToAccept: List<AcceptDocsDto>?
) : Serializable
