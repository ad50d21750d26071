package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * Message data transfer object.
 */
@Serializable
class MessageDto(var id: String? = null,
                 var sender: String? = null,
                 var text: String? = null,
                 var createdTime: Long? = null,
                 var senderId: String? = null)
