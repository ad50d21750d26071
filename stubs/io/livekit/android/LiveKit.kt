// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here.
// Only the members the app calls. Rooms made here connect to each other within this process (see
// room/Room.kt); no media flows.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room

data class RoomOptions(val adaptiveStream: Boolean = false, val dynacast: Boolean = false)

data class LiveKitOverrides(val audioHandler: AudioSwitchHandler? = null)

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(appContext, options, overrides)
}
