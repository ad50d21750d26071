/*
 * Holds serializable per-page create, edit and delete settings plus warning strings, each with a
 * default.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class PageConfigurationDto(
    val create: CreateConfigurationDto = CreateConfigurationDto(50).apply { enabled = true },
    val edit: BaseConfigurationDto = BaseConfigurationDto(),
    val delete: BaseConfigurationDto = BaseConfigurationDto(),
    val warning: List<String> = emptyList()
)
