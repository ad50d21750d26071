/*
 * Turns template status text into an enum, falling back to UNKNOWN for anything it does not
 * recognise.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
enum class TemplateStatus(val value: String) {
    DRAFT("draft"),
    PUBLISHED("published"),
    UNKNOWN("unknown");

    companion object {
        fun fromString(status: String?): TemplateStatus {
            // The match ignores case, so "Draft" gives DRAFT; null or any other text, such as
            // "archived", gives UNKNOWN.
            return when(status?.lowercase()) {
                "draft" -> TemplateStatus.DRAFT
                "published" -> TemplateStatus.PUBLISHED
                else -> TemplateStatus.UNKNOWN
            }
        }
    }
}
