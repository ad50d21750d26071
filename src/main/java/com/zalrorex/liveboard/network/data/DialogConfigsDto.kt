/*
 * Carries one dialog's optional title, message and button labels for kotlinx.serialization.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let missing JSON keys still decode.
 */
@Serializable
data class DialogConfigsDto(
    val title: String? = null,
    val message: String? = null,
    val successBtn: String? = null,
    val cancelBtn: String? = null
)
