/*
 * Serializable contact list wrapper; totalCount defaults to zero and data to null.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ContactsDataDto(
    var totalCount: Int = 0,
    var data: List<ContactDto>? = null,
)
