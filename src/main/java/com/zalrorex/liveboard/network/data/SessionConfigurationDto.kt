/*
 * Groups page, PDF-import and participant settings; each absent key deserializes to its default
 * instance.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionConfigurationDto(

    val page: PageConfigurationDto = PageConfigurationDto(),
    val importPDF: ImportPDFConfigurationDto = ImportPDFConfigurationDto(),
    val participant: ParticipantsConfigurationDto =  ParticipantsConfigurationDto()
)
