/*
 * Serializable wrapper that nests a required CreateConfiguration under the property create.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

@Serializable
data class CreatePDFBoardConfiguration(
    val create: CreateConfiguration
)
