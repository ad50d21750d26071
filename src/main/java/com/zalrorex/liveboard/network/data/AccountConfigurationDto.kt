/*
 * Bundles session, board and recording settings into one serializable object; each falls back to a
 * default instance when its JSON key is absent.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountConfigurationDto(
    val session : BoardSessionConfigurationDto = BoardSessionConfigurationDto(),
    val board: BoardsConfigurationDto = BoardsConfigurationDto(),
    val recording: RecordingsConfigurationDto = RecordingsConfigurationDto(),
)
