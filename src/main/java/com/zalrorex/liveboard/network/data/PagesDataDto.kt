/*
 * Pairs an integer order list with pages keyed by string.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
class PagesDataDto(
    var orders: List<Int>? = null,
    var data: Map<String, PageDto>? = null,
)
