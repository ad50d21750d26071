// Stand-in for LiveKit's tracks (io.livekit.android.room.track), LiveKit is not served here.
// Tracks carry no media.
package io.livekit.android.room.track

import android.app.Notification
import io.livekit.android.renderer.TextureViewRenderer

abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO, UNKNOWN }

    var enabled: Boolean = false
        protected set

    open fun stop() {
        enabled = false
    }
}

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

class TrackPublication(val sid: String, val source: Track.Source, var track: Track? = null) {
    var muted: Boolean = true
        internal set
}
