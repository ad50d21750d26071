/*
 * Wraps reason strings in a required, reassignable data list.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeleteReasonsDto(
    var data : List<String>
)
