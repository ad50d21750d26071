/*
 * Describes a recording file to post, optionally tied to a group or session.
 */
package com.zalrorex.liveboard.domain.data

class PostRecordingDto(
    val fileName: String,
    val createdDate: Long,
    val groupId: String?,
    val sessionId: String?
)
