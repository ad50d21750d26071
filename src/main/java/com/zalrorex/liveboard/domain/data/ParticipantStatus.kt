/*
 * Defines three presence states and maps each to a display string and a color resource, so UI code
 * can show a status without branching on it.
 */
package com.zalrorex.liveboard.domain.data

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.zalrorex.liveboard.R

enum class ParticipantStatus {
    OFFLINE, ONLINE, AWAY;

    @StringRes
    fun toStringResource(): Int {
        // Exhaustive when without else: a new state won't compile until both mappings cover it.
        return when (this) {
            ONLINE -> R.string.participants_status_online
            OFFLINE -> R.string.participants_status_offline
            AWAY -> R.string.participants_status_away
        }
    }

    @ColorRes
    fun toColorResource(): Int {
        return when (this) {
            ONLINE -> R.color.color_participant_status_online
            OFFLINE -> R.color.color_participant_status_offline
            AWAY -> R.color.color_participant_status_away
        }
    }
}
