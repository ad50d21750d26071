/*
 * Holds one assessment template record that kotlinx.serialization decodes and Android passes
 * between components as a Parcelable.
 */
package com.zalrorex.liveboard.network.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Every field is nullable with a null default, so decoding succeeds when any key is absent.
 */
@Parcelize
@Serializable
data class AssessmentTemplateDto(
    val id: String? = null,
    val name: String? = null,
    val questionCount: Int? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val status: String? = null
) : Parcelable
