/*
 * Serializable payload carrying one required boolean chat flag.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class EnableChatDto(
    val chat: Boolean
)
