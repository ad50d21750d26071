/*
 * Pairs a create and a delete configuration, each defaulting when absent.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx decoding succeed when either key is missing.
 */
@Serializable
data class ParticipantsConfiguration(
    val create: CreateConfiguration = CreateConfiguration(),
    val delete: BaseConfiguration = BaseConfiguration()
)
