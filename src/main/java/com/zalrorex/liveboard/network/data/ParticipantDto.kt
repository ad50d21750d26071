package com.zalrorex.liveboard.network.data

import com.zalrorex.liveboard.domain.serializers.TimestampSerializer
import kotlinx.serialization.Serializable

/*
 * Class to parse Participant details
*/

@Serializable
class ParticipantDto(
    var id: String? = null,
    val deviceId: String? = null,
    val drawingEnabled: Boolean = false,
    val name: String? = null,
    val online: Boolean = false,
    val profileImageUrl: String? = null,
    val status: Int? = null,
    @Serializable(with = TimestampSerializer::class)
    var statusChangeDate: Any? = null,
    @Serializable(with = TimestampSerializer::class)
    var joinedTime: Any? = null,
    @Serializable(with = TimestampSerializer::class)
    var lastJoinedTime: Any? = null,
    @Serializable(with = TimestampSerializer::class)
    var leftTime: Any? = null,
)
