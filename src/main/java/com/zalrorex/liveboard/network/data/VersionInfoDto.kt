/*
 * Version record: decoding requires code and version; text may be absent.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class VersionInfoDto(
    val code: Int,
    val version: String,
    val text: String? = null,
)
