/*
 * Serializable pair of target and minimum supported version info, either possibly null.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportedAppVersionDto(
    val target: VersionInfoDto?,
    val minSupported: VersionInfoDto?,
)
