/*
 * Initial session snapshot; decoding its @Contextual action values needs an Any serializer
 * registered in the module.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
class SessionInitialDataDto(
    val actions: Map<String, @Contextual Any>,
    val pages: PagesDataDto,
    val initialized: Boolean,
)
