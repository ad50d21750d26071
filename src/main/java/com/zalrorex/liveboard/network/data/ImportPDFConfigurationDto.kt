/*
 * Wraps a CreateConfigurationDto under the serialized key "import", defaulting to a new empty
 * instance when absent.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ImportPDFConfigurationDto(
    val import: CreateConfigurationDto = CreateConfigurationDto()
)
