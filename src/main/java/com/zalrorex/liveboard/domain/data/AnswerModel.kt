/*
 * Parcelable answer whose fields all default to null: question, one option, several options and
 * text.
 */
package com.zalrorex.liveboard.domain.data

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class AnswerModel(
    val questionId: String? = null,
    val optionId: String? = null,
    val optionIds: List<String>? = null,
    val content: String? = null
) : Parcelable
