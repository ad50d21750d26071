/*
 * Carries one recording's metadata as a kotlinx-serializable value.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * Missing fileSize, createdAt, updatedAt or shared decode as zero or false; id has no default, so
 * input must supply it.
 */
@Serializable
data class RecordingDto(
    val id: String,
    val name: String?,
    val groupId: String?,
    val sessionId: String?,
    val userId: String?,
    val fileSize: Long = 0L,
    val fileExtension: String?,
    val mimeType: String?,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val status: String?,
    val type: String?,
    val thumbnailUrl: String?,
    val uploadUrl: String?,
    val shared: Boolean = false,
)
