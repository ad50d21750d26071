/*
 * Parcelable answer item whose marked type can change after creation and starts as DEFAULT.
 */
package com.zalrorex.liveboard.domain.data

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class AnswerAdapterModel(
    val answerId: String,
    var markedAnswerType: MarkedAnswerType = MarkedAnswerType.DEFAULT,
    val contentText: String,
) : Parcelable
