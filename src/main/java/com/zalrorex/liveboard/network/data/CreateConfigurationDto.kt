/*
 * Serializable create settings holding a limit and a count, both defaulting to zero.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateConfigurationDto(

    var limit: Int = 0,
    var count: Int = 0,
) : BaseConfigurationDto()
