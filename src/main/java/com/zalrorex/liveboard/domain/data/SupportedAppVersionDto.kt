/*
 * Holds the target and minimum supported app versions, either of which may be null. Each version
 * has a numeric code, a version string and optional text.
 */
package com.zalrorex.liveboard.domain.data

class SupportedAppVersionDto(
    val target: VersionInfoDto?,
    val minSupported: VersionInfoDto?,
) {
    class VersionInfoDto(
        val code: Int,
        val version: String,
        val text: String? = null,
    )
}
