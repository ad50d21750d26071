// Stand-in for LiveKit's participants (io.livekit.android.room.participant), LiveKit is not
// served here. A local participant publishes its microphone and camera as muted or unmuted
// publications without media; each other client in the room holds a remote participant that shares
// those publications, so it sees every change.
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.FlowObservable
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

data class ParticipantInfo(val sid: String, val identity: String, val name: String)

typealias Tracks = List<Pair<TrackPublication, Track?>>

open class Participant internal constructor(
    internal val infoFlow: MutableStateFlow<ParticipantInfo?>,
    internal val audioFlow: MutableStateFlow<Tracks>,
    internal val videoFlow: MutableStateFlow<Tracks>,
    internal val speakingFlow: MutableStateFlow<Boolean>,
) : FlowObservable {
    val participantInfo: ParticipantInfo? get() = infoFlow.value
    val sid: String get() = participantInfo?.sid.orEmpty()
    val identity: String? get() = participantInfo?.identity
    val name: String? get() = participantInfo?.name
    val audioTracks: Tracks get() = audioFlow.value
    val videoTracks: Tracks get() = videoFlow.value
    /** No audio flows, so nobody is heard speaking. */
    val isSpeaking: Boolean get() = speakingFlow.value

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        (audioTracks + videoTracks).firstOrNull { it.first.source == source }?.first

    fun isCameraEnabled(): Boolean = getTrackPublication(Track.Source.CAMERA)?.muted == false
    fun isMicrophoneEnabled(): Boolean = getTrackPublication(Track.Source.MICROPHONE)?.muted == false

    override fun flowOf(property: String) = when (property) {
        "participantInfo" -> infoFlow
        "audioTracks" -> audioFlow
        "videoTracks" -> videoFlow
        "isSpeaking" -> speakingFlow
        else -> null
    }
}

class LocalParticipant internal constructor(private val room: Room) :
    Participant(MutableStateFlow(null), MutableStateFlow(emptyList()), MutableStateFlow(emptyList()), MutableStateFlow(false)) {

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setSourceEnabled(Track.Source.CAMERA, enabled)
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setSourceEnabled(Track.Source.MICROPHONE, enabled)

    /** Publishes the source the first time it is turned on; later it is muted and unmuted. */
    private fun setSourceEnabled(source: Track.Source, enabled: Boolean): Boolean {
        if (participantInfo == null) return false
        val publication = getTrackPublication(source) ?: if (!enabled) return true else publish(
            if (source == Track.Source.MICROPHONE) LocalAudioTrack("microphone") else LocalVideoTrack("camera"), source)
        publication.track?.enabled = enabled
        publication.mutedFlow.value = !enabled
        return true
    }

    private fun publish(track: Track, source: Track.Source): TrackPublication {
        val publication = TrackPublication("TR_" + UUID.randomUUID(), source, track)
        (if (track is LocalAudioTrack) audioFlow else videoFlow).update { it + (publication to track) }
        room.published(publication, true)
        return publication
    }

    fun createScreencastTrack(name: String = "", mediaProjectionPermissionResultData: Intent): LocalScreencastVideoTrack =
        LocalScreencastVideoTrack(name)

    suspend fun publishVideoTrack(track: LocalVideoTrack): Boolean {
        if (participantInfo == null) return false
        publish(track, if (track is LocalScreencastVideoTrack) Track.Source.SCREEN_SHARE else Track.Source.CAMERA).mutedFlow.value = false
        return true
    }

    fun unpublishTrack(track: Track) {
        val publication = (audioTracks + videoTracks).firstOrNull { it.second === track }?.first ?: return
        audioFlow.update { tracks -> tracks.filter { it.first !== publication } }
        videoFlow.update { tracks -> tracks.filter { it.first !== publication } }
        room.published(publication, false)
    }

    /** Leaving the room: the tracks are unpublished and the identity is dropped. */
    internal fun reset() {
        audioFlow.value = emptyList()
        videoFlow.value = emptyList()
        infoFlow.value = null
    }
}

/** Another client's local participant as this room sees it: the same info and publications. */
class RemoteParticipant internal constructor(internal val peer: LocalParticipant) :
    Participant(peer.infoFlow, peer.audioFlow, peer.videoFlow, peer.speakingFlow)
