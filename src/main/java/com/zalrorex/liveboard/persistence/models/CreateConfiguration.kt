/*
 * Serializable settings holding a limit and a count, both defaulting to zero.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateConfiguration(
    var limit: Int = 0,
    var count: Int = 0
) : BaseConfiguration()
