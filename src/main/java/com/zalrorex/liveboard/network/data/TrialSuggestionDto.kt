/*
 * Holds a trial suggestion as decoded by kotlinx.serialization; each field defaults to null, so an
 * absent key decodes to null instead of failing.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class TrialSuggestionDto(
    val skipButtonText: String? = null,
    val name:           String? = null,
    val show:           Boolean? = null,
    val title:          String? = null,
    val features:       List<String?>? = null,
    val googleProductId: String? = null,
    val upgradeButtonText: String? = null,
    val subtitle:       String? = null
)
