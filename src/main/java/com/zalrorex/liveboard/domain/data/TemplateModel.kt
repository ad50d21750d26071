/*
 * Parcelable template holding its questions, a separately stored question count and creation and
 * update times.
 */
package com.zalrorex.liveboard.domain.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TemplateModel(
    val id: String,
    val name: String,
    val questionCount: Int,
    val questions: List<QuestionModel>,
    val createdAt: Long,
    val updatedAt: Long,
) : Parcelable
