/*
 * Maps the network DTOs for boards and recordings account settings into persistence models section
 * by section, using the shared helpers toCreateConfiguration, toBaseConfiguration and
 * toWarningConfiguration. Both converters build the same create, edit, delete, move and warning
 * sections, and a missing move section becomes a default BaseConfiguration.
 */
package com.zalrorex.liveboard.domain.converters

import com.zalrorex.liveboard.network.data.BoardsConfigurationDto
import com.zalrorex.liveboard.network.data.RecordingsConfigurationDto
import com.zalrorex.liveboard.persistence.models.BaseConfiguration
import com.zalrorex.liveboard.persistence.models.BoardsConfiguration
import com.zalrorex.liveboard.persistence.models.CreatePDFBoardConfiguration
import com.zalrorex.liveboard.persistence.models.ExportPDFConfiguration
import com.zalrorex.liveboard.persistence.models.RecordingsConfiguration

/**
 * Missing move settings fall back to a default BaseConfiguration; the other sections are converted
 * directly. The importPDF section of the DTO becomes createPDF.
 */
internal fun BoardsConfigurationDto.toBoardsConfiguration() = BoardsConfiguration(
    create = create.toCreateConfiguration(),
    edit = edit.toBaseConfiguration(),
    delete = delete.toBaseConfiguration(),
    move = move?.toBaseConfiguration() ?: BaseConfiguration(),
    warning = warning.toWarningConfiguration(),
    createPDF = CreatePDFBoardConfiguration(create = importPDF.create.toCreateConfiguration()),
    exportPDF = ExportPDFConfiguration(create = exportPdf.create.toCreateConfiguration())
)

/**
 * Same mapping as the boards converter but without the PDF sections; move is the only section that
 * may be null, and it then becomes BaseConfiguration().
 */
internal fun RecordingsConfigurationDto.toRecordingsConfiguration() = RecordingsConfiguration(
    create = create.toCreateConfiguration(),
    edit = edit.toBaseConfiguration(),
    delete = delete.toBaseConfiguration(),
    move = move?.toBaseConfiguration() ?: BaseConfiguration(),
    warning = warning.toWarningConfiguration(),
)
