/*
 * A closed set of call layouts, each with a display label; only the full-screen participant case
 * holds data, which is the participant shown.
 */
package com.zalrorex.liveboard.services.conference

import io.livekit.android.room.participant.Participant

sealed class VideoCallUiType(val value: String) {
    object Speaker : VideoCallUiType("Speaker")
    object Grid : VideoCallUiType("Grid")
    object Minimized : VideoCallUiType("Minimized")
    object FullScreenHost : VideoCallUiType("Full Screen Host")
    data class FullScreenParticipant(val participant: Participant) :
        VideoCallUiType("Full Screen Participant")

    companion object {
        /**
         * Lists the FullScreenParticipant class itself rather than an instance, since an instance
         * needs a participant.
         */
        fun values() = listOf(Speaker, Grid, Minimized, FullScreenHost, FullScreenParticipant::class)
    }
}
