/*
 * Serializable wrapper whose only field, create, holds a CreateConfiguration.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

@Serializable
data class ExportPDFConfiguration (
    val create: CreateConfiguration
)
