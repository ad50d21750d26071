/*
 * Serializable settings grouped under create, edit, delete and move, plus a list of warning
 * strings; any absent key decodes to its default, and only move can hold an explicit null.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class RecordingsConfigurationDto(
    val create: CreateConfigurationDto = CreateConfigurationDto(),
    val edit: BaseConfigurationDto = BaseConfigurationDto(),
    val delete: BaseConfigurationDto = BaseConfigurationDto(),
    val move: BaseConfigurationDto? = BaseConfigurationDto(),
    val warning: List<String> = listOf()
)
