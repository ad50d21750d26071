/*
 * Carries an assessment record's fields as an immutable data class for kotlinx.serialization.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when any key is absent.
 */
@Serializable
data class AssessmentDto(
    val id: String? = null,
    val questionCount: Int? = null,
    val createdAt: Long? = null,
    val name: String? = null,
    val sessionId: String? = null,
    val templateId: String? = null,
    val updatedAt: Long? = null,
    val status: String? = null,
)
