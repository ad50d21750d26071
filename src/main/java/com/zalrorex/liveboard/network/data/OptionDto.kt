/*
 * Serializable option whose fields all default to null, so missing keys still decode.
 * FirebaseQuestionDto reads its id, text and isCorrect.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
class OptionDto(
        val id: String? = null,
        val text: String? = null,
        val isCorrect: Boolean? = null,
        val content: String? = null,
        val createdAt: Long? = null,
        val updatedAt: Long? = null
)
