/*
 * Serializable board settings that group page, PDF import and participant configurations; the
 * defaults let absent fields deserialize to fresh instances.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

@Serializable
data class BoardConfiguration(
    val page: PagesConfiguration = PagesConfiguration(),
    val importPDF: ImportPDFConfiguration = ImportPDFConfiguration(),
    val participants: ParticipantsConfiguration = ParticipantsConfiguration()
)
