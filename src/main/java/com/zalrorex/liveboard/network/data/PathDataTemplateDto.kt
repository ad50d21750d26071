/*
 * Holds a path data string and its view box size for kotlinx serialization.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that omits any field.
 */
@Serializable data class PathDataTemplateDto(
    val id: String? = null,
    val name: String? = null,
    val pathData: String? = null,
    val viewBoxWidth: Float? = null,
    val viewBoxHeight: Float? = null,
)
