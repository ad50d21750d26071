/*
 * Jackson-mapped feedback settings: enable flag, registration cutoff date, finished-session count
 * and postponement days.
 */
package com.zalrorex.liveboard.network.data

import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Date

class FeedbackConfigData(
    @JsonProperty("enabled") val enabled: Boolean,
    @JsonProperty("userRegisteredDateAfter") val registeredDateAfter: Date?,
    @JsonProperty("finishedSessionCount") val finishedSessionCount: Long,
    @JsonProperty("postponeForDays") val postponeInDays: Long
)
