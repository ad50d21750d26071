/*
 * Models one question record for kotlinx serialization, holding data only and no logic.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * All properties default to null, so decoding succeeds when any key is missing from the input.
 */
@Serializable
data class QuestionsDto(
    val id:String? = null,
    val type:String? = null,
    val answer: AnswerDto? = null,
    val content: String? = null,
    val options: List<OptionDto>? = null,
    val answerOptions: List<OptionDto>? = null,
    val orderWeight: Int? = null,
)
