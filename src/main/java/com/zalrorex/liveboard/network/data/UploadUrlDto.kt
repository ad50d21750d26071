/*
 * Serializable holder for one nullable upload URL, which decodes to null when the key is missing.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class UploadUrlDto(
    val uploadUrl: String? = null,
)
