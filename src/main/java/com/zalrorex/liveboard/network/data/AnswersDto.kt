/*
 * Serializable wrapper for a list of answers; the answers field has no default, so it must be
 * present.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class AnswersDto(
    val answers: List<AnswerDto>
)
