/*
 * Serializable pair of mutable flags, both false unless set.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx decoding succeed when either flag is missing.
 */
@Serializable
data class WarningConfiguration(
    var shouldShowOnCreate: Boolean = false,
    var shouldShowOnList: Boolean = false
)
