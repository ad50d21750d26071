/*
 * Groups the settings for recordings into one kotlinx-serializable value, so all five decode
 * together.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

/**
 * Create has its own type; edit, delete and move share one.
 */
@Serializable
data class RecordingsConfiguration(
    val create: CreateConfiguration,
    val edit: BaseConfiguration,
    val delete: BaseConfiguration,
    val move: BaseConfiguration,
    val warning: WarningConfiguration
)
