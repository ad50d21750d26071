/*
 * Wraps the create settings; a missing field decodes to a zeroed default instance.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class CreatePDFBoardConfigurationDto(
    val create: CreateConfigurationDto = CreateConfigurationDto(),
)
