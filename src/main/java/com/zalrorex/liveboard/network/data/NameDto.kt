package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * A DTO carrying a name.
 */
@Serializable
data class NameDto(val name: String)
