// Stand-in for LiveKit's io.livekit.android.room.Room (LiveKit is not served here). There is no
// LiveKit server to reach: connect() posts FailedToConnect and throws, the state stays
// DISCONNECTED.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant

class Room(val context: Context, val options: RoomOptions, val overrides: LiveKitOverrides) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    var state: State = State.DISCONNECTED
        private set
    val events = EventListenable<RoomEvent>()
    val localParticipant = LocalParticipant()
    var remoteParticipants: Map<String, RemoteParticipant> = emptyMap()
        private set
    var activeSpeakers: List<Participant> = emptyList()
        private set

    suspend fun connect(url: String, token: String) {
        val error = IllegalStateException("LiveKit is not available: cannot connect to $url")
        events.tryPost(RoomEvent.FailedToConnect(this, error))
        throw error
    }

    fun disconnect() {
        state = State.DISCONNECTED
    }

    fun release() {}

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {}
}
