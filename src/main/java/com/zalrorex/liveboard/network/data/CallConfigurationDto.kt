/*
 * Serializable call configuration with a create setting and a warnings list; both take their
 * defaults when absent.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class CallConfigurationDto(
    val create: CreateConfigurationDto = CreateConfigurationDto(),
    val warning: List<String> = emptyList(),
)
