// Stand-in for LiveKit's tracks (io.livekit.android.room.track), LiveKit is not served here.
// Tracks carry no media: a publication says which source a participant publishes and whether it is
// muted, and every client in the room sees the same publication.
package io.livekit.android.room.track

import android.app.Notification
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.util.FlowObservable
import kotlinx.coroutines.flow.MutableStateFlow

abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO, UNKNOWN }

    var enabled: Boolean = false
        internal set

    open fun stop() {
        enabled = false
    }
}

class LocalAudioTrack(name: String) : Track(name)

open class VideoTrack(name: String) : Track(name) {
    fun addRenderer(renderer: TextureViewRenderer) {}
    fun removeRenderer(renderer: TextureViewRenderer) {}
}

open class LocalVideoTrack(name: String) : VideoTrack(name)

class LocalScreencastVideoTrack(name: String) : LocalVideoTrack(name) {
    fun startForegroundService(notificationId: Int?, notification: Notification?) {}
    fun startCapture() {
        enabled = true
    }
}

class TrackPublication(val sid: String, val source: Track.Source, track: Track? = null) : FlowObservable {
    internal val mutedFlow = MutableStateFlow(true)
    private val trackFlow = MutableStateFlow(track)

    val muted: Boolean get() = mutedFlow.value
    val track: Track? get() = trackFlow.value

    override fun flowOf(property: String) = when (property) {
        "muted" -> mutedFlow
        "track" -> trackFlow
        else -> null
    }
}
