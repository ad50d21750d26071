/*
 * Groups a create configuration and a delete configuration; either one missing from serialized
 * input falls back to a default-constructed instance.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantsConfigurationDto(
    val create: CreateConfigurationDto = CreateConfigurationDto(),
    val delete: BaseConfigurationDto = BaseConfigurationDto()
)
