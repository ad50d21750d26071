/*
 * Serializable board settings grouping create, edit, delete, move, PDF import and export sections
 * with warnings; any field missing from the input falls back to its default.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * Only move is nullable, so an explicit null is accepted there, while omitting it still yields a
 * default configuration.
 */
@Serializable
data class BoardsConfigurationDto(
    val create: CreateConfigurationDto = CreateConfigurationDto(),
    val edit: BaseConfigurationDto = BaseConfigurationDto(),
    val delete: BaseConfigurationDto = BaseConfigurationDto(),
    val move: BaseConfigurationDto? = BaseConfigurationDto(),
    val warning: List<String> = emptyList(),
    val importPDF: CreatePDFBoardConfigurationDto = CreatePDFBoardConfigurationDto(),
    val exportPdf: ExportPDFConfigurationDto = ExportPDFConfigurationDto()

)
