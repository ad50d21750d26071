/*
 * Parcelable option with an id, content, a correctness flag, and Long creation and update stamps.
 */
package com.zalrorex.liveboard.domain.data

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class OptionModel(
    val id: String,
    val content: String,
    val createdAt: Long,
    val updatedAt: Long,
    val isCorrect: Boolean
) : Parcelable
