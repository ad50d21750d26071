/*
 * Serializable wrapper whose import settings default to a new CreateConfiguration.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

@Serializable
data class ImportPDFConfiguration(
  val import : CreateConfiguration = CreateConfiguration(),
)
