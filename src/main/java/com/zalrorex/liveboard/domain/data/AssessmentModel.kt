/*
 * Parcelable assessment record with ids, question count and Long creation and update values;
 * status stays a raw String, unlike the typed status in Assessment.
 */
package com.zalrorex.liveboard.domain.data

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class AssessmentModel(
    val id: String,
    val questionCount: Int,
    val name: String,
    val sessionId: String,
    val templateId: String,
    val createdAt:Long,
    val updatedAt:Long,
    val status:String
): Parcelable
