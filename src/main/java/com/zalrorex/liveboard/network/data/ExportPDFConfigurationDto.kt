/*
 * Serializable wrapper whose create field decodes to a default CreateConfigurationDto when absent.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ExportPDFConfigurationDto(
    val create: CreateConfigurationDto = CreateConfigurationDto()
)
