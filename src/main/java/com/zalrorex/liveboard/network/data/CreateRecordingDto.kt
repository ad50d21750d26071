/*
 * Kotlinx-serializable value holding a recording's file name, its creation time as a Long, and
 * optional group and session ids.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateRecordingDto(
    val fileName: String,
    val createdDate: Long,
    val groupId: String?,
    val sessionId: String?,
)
