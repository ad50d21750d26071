/*
 * Serializable page settings; number is @Transient, so kotlinx.serialization never writes it and
 * leaves it null on decode.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class PageDto(
    @Transient var number: Int? = null,
    var width: Int? = null,
    var height: Int? = null,
    var backgroundColor: Int? = null,
    var backgroundType: String? = null,
    var deleted: Boolean = false,
    var color: String? = null
)
