// Stand-in for LiveKit's participants (io.livekit.android.room.participant), LiveKit is not
// served here. A participant publishes no tracks.
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

data class ParticipantInfo(val sid: String, val identity: String, val name: String)

open class Participant(var sid: String = "", var identity: String? = null, var name: String? = null) {
    var participantInfo: ParticipantInfo? = null
        internal set
    var audioTracks: List<Pair<TrackPublication, Track?>> = emptyList()
        internal set
    var videoTracks: List<Pair<TrackPublication, Track?>> = emptyList()
        internal set
    var isSpeaking: Boolean = false
        internal set

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        (audioTracks + videoTracks).firstOrNull { it.first.source == source }?.first

    fun isCameraEnabled(): Boolean = getTrackPublication(Track.Source.CAMERA)?.muted == false
    fun isMicrophoneEnabled(): Boolean = getTrackPublication(Track.Source.MICROPHONE)?.muted == false
}

class LocalParticipant : Participant() {
    suspend fun setCameraEnabled(enabled: Boolean): Boolean = false
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = false

    fun createScreencastTrack(name: String = "", mediaProjectionPermissionResultData: Intent): LocalScreencastVideoTrack =
        LocalScreencastVideoTrack(name)

    suspend fun publishVideoTrack(track: LocalVideoTrack): Boolean = false

    fun unpublishTrack(track: Track) {}
}

class RemoteParticipant(sid: String) : Participant(sid)
