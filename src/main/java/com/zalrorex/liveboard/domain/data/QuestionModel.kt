/*
 * Parcelable question holding text content, its answer options and an integer order weight; the
 * type and the answer may be left null.
 */
package com.zalrorex.liveboard.domain.data

import android.os.Parcelable
import com.zalrorex.liveboard.widget.redesign.item.QuestionType
import kotlinx.parcelize.Parcelize

@Parcelize
data class QuestionModel(
    val id: String,
    val type: QuestionType? = null,
    val content: String,
    val answerOptions: List<OptionModel>,
    val answer: AnswerModel? = null,
    val orderWeight: Int
) : Parcelable
