/*
 * Pairs the purchase and trial dialog texts; either may be missing and stays null.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class DialogDto(
    val purchase: DialogConfigsDto? = null,
    val trial: DialogConfigsDto? = null
)
