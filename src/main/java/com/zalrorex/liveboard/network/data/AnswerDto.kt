/*
 * Serializable single answer; each field defaults to null, so missing keys still decode.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class AnswerDto(
    val questionId: String? = null,
    val optionId: String? = null,
    val optionIds: List<String>? = null,
    val content: String? = null
)
