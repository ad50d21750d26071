/*
 * Account record that supports both kotlinx serialization, imported under an alias to avoid a name
 * clash, and java.io.Serializable. Every field except id and documentsToAccept has a default.
 * Under kotlinx rules, those two must be present in a payload, though documentsToAccept may be
 * null. Missing flags decode as false, createdAt as 0 and subscription as a default
 * UserSubscriptionDto.
 */
package com.zalrorex.liveboard.network.data

import java.io.Serializable
import kotlinx.serialization.Serializable as KSerializable

@KSerializable
class AccountDto(
        val id: String,
        val name: String? = null,
        val firstName: String? = null,
        val lastName: String? = null,
        val email: String? = null,
        val role: String? = null,
        val profileImageUrl: String? = null,
        val verified: Boolean = false,
        val subscription: UserSubscriptionDto = UserSubscriptionDto(),
        val subscriptionSource: String? = null,
        val accountType: AccountType? = null,
        val trial: TrialDto? = null,
        val organizationId: String? = null,
        val createdAt: Long = 0,
        val supportEmail: String? = null,
        val isExternal: Boolean = false,
        val shouldRequestPersonalInformation: Boolean = false,
        val recentlySignedUp: Boolean = false,
        val documentsToAccept: List<AcceptDocsDto>?
) : Serializable
