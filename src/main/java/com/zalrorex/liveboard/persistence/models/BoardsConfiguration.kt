/*
 * Bundles the settings for each board action into one serializable object.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs all seven fields present.
 */
@Serializable
data class BoardsConfiguration(
    val create: CreateConfiguration,
    val edit: BaseConfiguration,
    val delete: BaseConfiguration,
    val move: BaseConfiguration,
    val warning: WarningConfiguration,
    val createPDF: CreatePDFBoardConfiguration,
    val exportPDF: ExportPDFConfiguration
)
