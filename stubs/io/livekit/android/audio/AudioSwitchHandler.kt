// Stand-in for LiveKit's io.livekit.android.audio.AudioSwitchHandler (LiveKit is not served here).
// It hands on to the served com.twilio:audioswitch library, which lists the device's audio outputs
// and selects one; the room starts it when it connects and stops it when it leaves.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

class AudioSwitchHandler(private val context: Context) {
    private var audioSwitch: AudioSwitch? = null
    var availableAudioDevices: List<AudioDevice> = emptyList()
        private set
    var selectedAudioDevice: AudioDevice? = null
        private set
    private var listener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null

    fun setAudioDeviceChangeListener(listener: ((audioDevices: List<AudioDevice>, selectedAudioDevice: AudioDevice?) -> Unit)?) {
        this.listener = listener
    }

    fun selectDevice(audioDevice: AudioDevice?) {
        audioSwitch?.selectDevice(audioDevice)
    }

    internal fun start() {
        if (audioSwitch != null) return
        audioSwitch = AudioSwitch(context).apply {
            start { devices, selected ->
                this@AudioSwitchHandler.availableAudioDevices = devices
                this@AudioSwitchHandler.selectedAudioDevice = selected
                listener?.invoke(devices, selected)
            }
            activate()
        }
    }

    internal fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }
}
