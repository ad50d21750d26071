/*
 * Serializable contact record whose fields all default to null, so missing keys still decode.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ContactDto(
    var id: String? = null,
    var email: String? = null,
    var name: String? = null,
    var profileImageUrl: String? = null,
)
