/*
 * Groups a board session's per-feature settings; every field has a default, so data missing any of
 * these keys still decodes.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class BoardSessionConfigurationDto(
    val create: CreateConfigurationDto = CreateConfigurationDto(),
    val delete: BaseConfigurationDto = BaseConfigurationDto(),
    val warning: List<String> = listOf(),
    val call: CallConfigurationDto = CallConfigurationDto(),
    val chat: BaseConfigurationDto = BaseConfigurationDto(),
)
