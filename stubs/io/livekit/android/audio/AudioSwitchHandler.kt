// Stand-in for LiveKit's io.livekit.android.audio.AudioSwitchHandler (LiveKit is not served here).
// It lists no audio devices and selects none; the device types come from the real
// com.twilio:audioswitch library.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice

class AudioSwitchHandler(private val context: Context) {
    var availableAudioDevices: List<AudioDevice> = emptyList()
        private set
    var selectedAudioDevice: AudioDevice? = null
        private set
    private var listener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null

    fun setAudioDeviceChangeListener(listener: ((audioDevices: List<AudioDevice>, selectedAudioDevice: AudioDevice?) -> Unit)?) {
        this.listener = listener
    }

    fun selectDevice(audioDevice: AudioDevice?) {
        selectedAudioDevice = audioDevice
        listener?.invoke(availableAudioDevices, audioDevice)
    }
}
