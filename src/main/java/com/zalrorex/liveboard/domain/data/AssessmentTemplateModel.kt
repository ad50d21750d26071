/*
 * Describes an assessment template as a Parcelable, typing its status with the network layer's
 * TemplateStatus.
 */
package com.zalrorex.liveboard.domain.data

import android.os.Parcelable
import com.zalrorex.liveboard.network.data.TemplateStatus
import kotlinx.parcelize.Parcelize

@Parcelize
data class AssessmentTemplateModel(
    val id: String,
    val name: String,
    val questionCount: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val status: TemplateStatus
) : Parcelable
