/*
 * Holds an assessment paper with its questions, related ids, timestamps, status and user, in a
 * form kotlinx.serialization can encode and decode.
 */
package com.zalrorex.liveboard.network.data

import com.zalrorex.liveboard.domain.data.User
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding does not fail when any key is absent. The nested
 * QuestionsDto and User types must also be serializable for this class to compile.
 */
@Serializable
data class AssessmentPaperDto(
    val id: String? = null,
    val name: String? = null,
    val questionCount: Int? = null,
    val questions: List<QuestionsDto>? = null,
    val assessmentId :String?=null,
    val sessionId :String?=null,
    val userId : String? = null,
    val templateId : String? = null,
    val createdAt : Long? = null,
    val updatedAt : Long? = null,
    val startedAt : Long? = null,
    val submittedAt :Long? = null,
    val status : String? = null,
    val user: User? = null,
)
