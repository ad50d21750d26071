// Stand-in for LiveKit's room events (io.livekit.android.events), LiveKit is not served here.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent(val room: Room) {
    class FailedToConnect(room: Room, val error: Throwable) : RoomEvent(room)
    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track, val publication: TrackPublication, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackUnsubscribed(room: Room, val track: Track, val participant: RemoteParticipant) : RoomEvent(room)
}

class EventListenable<T>(private val flow: MutableSharedFlow<T> = MutableSharedFlow(extraBufferCapacity = 16)) {
    val events: SharedFlow<T> get() = flow
    /**
     * tryEmit drops the event once 16 wait for a slow collector, whereas LiveKit's own event bus
     * suspends in emit until there is room.
     */
    internal fun tryPost(event: T) = flow.tryEmit(event)
}
