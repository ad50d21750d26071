/*
 * Holds target and minimum app versions plus fetch time, serializable to and from a
 * percent-separated string.
 */
package com.zalrorex.liveboard.network.data

import java.io.Serializable

data class SupportedVersionData(
    val target: VersionInfo,
    val minVersion: VersionInfo,
    val lastFetchDate: Long
) : Serializable {

    data class VersionInfo(val code: Int, val version: String, val text: String? = null) :
        Serializable

    companion object {
        /**
         * Expects five fields, e.g. "12%1.2%10%1.0%500"; text is not encoded, so it comes back
         * null.
         */
        fun fromString(encodedNewAppVersion: String): SupportedVersionData {
            val parts = encodedNewAppVersion.split("%")
            return SupportedVersionData(
                VersionInfo(parts[0].toInt(), parts[1]),
                VersionInfo(parts[2].toInt(), parts[3]),
                parts[4].toLong()
            )
        }
    }

    override fun toString(): String {
        // Field order matches fromString; text is dropped.
        return "${target.code}%${target.version}%${minVersion.code}%${minVersion.version}%${lastFetchDate}"
    }
}
