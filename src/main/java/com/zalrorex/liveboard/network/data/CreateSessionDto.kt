/*
 * Mutable kotlinx-serializable session settings; each field has a default, which is used when that
 * field is absent during decoding.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionDto(
    var width: Int = 1920,
    var height: Int = 1080,
    var dpi: Float = 4f,
    var groupId: String? = null,
    var name: String? = null,
)
