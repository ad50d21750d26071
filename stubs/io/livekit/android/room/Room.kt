// Stand-in for LiveKit's io.livekit.android.room.Room (LiveKit is not served here). There is no
// LiveKit server: the rooms of this process meet in LocalRooms. connect() reads the room and the
// participant from the access token the app's backend issued (a JWT naming video.room, sub and
// name), joins the room of that name and sees the other clients in it as remote participants;
// their joining, leaving and track changes reach the app's collectors. No media flows.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantInfo
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.FlowObservable
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class Room(val context: Context, val options: RoomOptions, val overrides: LiveKitOverrides) : FlowObservable {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    private val stateFlow = MutableStateFlow(State.DISCONNECTED)
    private val remotesFlow = MutableStateFlow<Map<String, RemoteParticipant>>(emptyMap())
    private val speakersFlow = MutableStateFlow<List<Participant>>(emptyList())

    val state: State get() = stateFlow.value
    val events = EventListenable<RoomEvent>()
    val localParticipant = LocalParticipant(this)
    val remoteParticipants: Map<String, RemoteParticipant> get() = remotesFlow.value
    val activeSpeakers: List<Participant> get() = speakersFlow.value
    /** The name of the room joined, null while not connected. */
    internal var name: String? = null
        private set

    override fun flowOf(property: String) = when (property) {
        "state" -> stateFlow
        "remoteParticipants" -> remotesFlow
        "activeSpeakers" -> speakersFlow
        else -> null
    }

    suspend fun connect(url: String, token: String) {
        val claims = try {
            JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1])))
        } catch (e: Exception) {
            null
        }
        val room = claims?.optJSONObject("video")?.optString("room").orEmpty()
        if (claims == null || room.isEmpty() || claims.optString("sub").isEmpty()) {
            val error = IllegalArgumentException("The token names no room and participant")
            events.tryPost(RoomEvent.FailedToConnect(this, error))
            throw error
        }
        stateFlow.value = State.CONNECTING
        localParticipant.infoFlow.value =
            ParticipantInfo("PA_" + UUID.randomUUID(), claims.getString("sub"), claims.optString("name"))
        overrides.audioHandler?.start()
        name = room
        LocalRooms.join(room, this)
        stateFlow.value = State.CONNECTED
    }

    fun disconnect() {
        val room = name ?: return
        LocalRooms.leave(room, this)
        name = null
        remotesFlow.value = emptyMap()
        localParticipant.reset()
        overrides.audioHandler?.stop()
        stateFlow.value = State.DISCONNECTED
        events.tryPost(RoomEvent.Disconnected(this, null))
    }

    fun release() {
        disconnect()
    }

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {}

    /** A track of the local participant was published or unpublished: the room's others are told. */
    internal fun published(publication: TrackPublication, published: Boolean) {
        name?.let { LocalRooms.trackChanged(it, this, publication, published) }
    }

    internal fun addRemote(peer: LocalParticipant) {
        val remote = RemoteParticipant(peer)
        remotesFlow.update { it + (remote.sid to remote) }
        (remote.audioTracks + remote.videoTracks).forEach { trackChanged(peer, it.first, true) }
    }

    internal fun removeRemote(peer: LocalParticipant) {
        val remote = remoteParticipants.values.firstOrNull { it.peer === peer } ?: return
        (remote.audioTracks + remote.videoTracks).forEach { trackChanged(peer, it.first, false) }
        remotesFlow.update { it - remote.sid }
    }

    internal fun trackChanged(peer: LocalParticipant, publication: TrackPublication, published: Boolean) {
        val remote = remoteParticipants.values.firstOrNull { it.peer === peer } ?: return
        val track = publication.track ?: return
        events.tryPost(if (published) RoomEvent.TrackSubscribed(this, track, publication, remote)
            else RoomEvent.TrackUnsubscribed(this, track, remote))
    }
}

/** The LiveKit server's part, in this process: the connected rooms by name. */
internal object LocalRooms {
    private val rooms = HashMap<String, MutableList<Room>>()

    @Synchronized
    fun join(name: String, room: Room) {
        val members = rooms.getOrPut(name) { mutableListOf() }
        members.forEach { other ->
            other.addRemote(room.localParticipant)
            room.addRemote(other.localParticipant)
        }
        members += room
    }

    @Synchronized
    fun leave(name: String, room: Room) {
        val members = rooms[name] ?: return
        members.remove(room)
        members.forEach { it.removeRemote(room.localParticipant) }
        if (members.isEmpty()) rooms.remove(name)
    }

    @Synchronized
    fun trackChanged(name: String, from: Room, publication: TrackPublication, published: Boolean) {
        rooms[name]?.filter { it !== from }?.forEach { it.trackChanged(from.localParticipant, publication, published) }
    }
}
