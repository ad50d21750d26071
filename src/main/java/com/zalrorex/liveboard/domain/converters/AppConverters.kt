package com.zalrorex.liveboard.domain.converters

import com.zalrorex.liveboard.domain.data.SupportedVersionData
import com.zalrorex.liveboard.network.data.SupportedAppVersionDto

/**
 * Builds SupportedVersionData from the server DTO, copying code, version and text for the target
 * and minimum versions; a missing entry falls back to a fixed VersionInfo(5253, "6.6.6"), and
 * lastFetchDate is set to the current time.
 */
fun SupportedAppVersionDto.toSupportedVersionData(): SupportedVersionData {
    val fallback = SupportedVersionData.VersionInfo(5253, "6.6.6")

    return SupportedVersionData(
        target = target?.let { SupportedVersionData.VersionInfo(it.code, it.version, it.text) }
            ?: fallback,

        minVersion = minSupported?.let { SupportedVersionData.VersionInfo(it.code, it.version, it.text) }
            ?: fallback,

        lastFetchDate = System.currentTimeMillis()
    )
}
