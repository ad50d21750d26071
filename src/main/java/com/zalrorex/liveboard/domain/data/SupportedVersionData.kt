/*
 * Holds the target and minimum app versions plus the last fetch time, and packs them into one
 * %-separated string and back.
 */
package com.zalrorex.liveboard.domain.data

import java.io.Serializable

data class SupportedVersionData(
    val target: VersionInfo,
    val minVersion: VersionInfo,
    val lastFetchDate: Long,
) : Serializable {

    data class VersionInfo(
        val code: Int,
        val version: String,
        val text: String? = null,
    ) : Serializable

    // [targetVer code]%[targetVer version]%[minVer code]%[minVer version]%[lastFetchDate]
    override fun toString(): String {
        // For example, target 12/"1.2", minimum 10/"1.0" and fetch time 1700 give
        // "12%1.2%10%1.0%1700"; the text fields are not written.
        return "${target.code}%${target.version}%${minVersion.code}%${minVersion.version}%${lastFetchDate}"
    }

    companion object {
        fun fromString(encodedNewAppVersion: String): SupportedVersionData {
            // Expects the five fields toString writes, so version strings must hold no %; bad
            // numbers make toInt or toLong throw.
            val list = encodedNewAppVersion.split("%")
            val target = VersionInfo(list[0].toInt(), list[1])
            val min = VersionInfo(list[2].toInt(), list[3])
            val lastFetch = list[4].toLong()

            return SupportedVersionData(target, min, lastFetch)
        }
    }

}
