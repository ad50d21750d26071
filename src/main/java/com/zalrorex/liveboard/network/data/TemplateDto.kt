/*
 * Serializable template record whose fields all default to null, so any key may be absent when
 * decoded.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class TemplateDto(
    val id: String? = null,
    val name: String? = null,
    val questionCount: Int? = null,
    val questions: List<QuestionsDto>? = null,
    val createdAt:Long? = null,
    val updatedAt:Long? = null,
)
