/*
 * Holds call preview state: the LiveKit options, and microphone and camera toggles exposed as
 * StateFlows that start off.
 */
package com.zalrorex.liveboard.pages.viewModels

import androidx.lifecycle.ViewModel
import com.zalrorex.liveboard.domain.data.LiveKitOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StartCallPreviewViewModel : ViewModel() {
    /**
     * Mutable so callers can swap in a whole new options object before starting the call.
     */
    var options: LiveKitOptions = LiveKitOptions()

    /**
     * StateFlow skips values equal to the current one, so setting the same state again does not
     * notify collectors.
     */
    private val mutableMicEnabled: MutableStateFlow<Boolean> = MutableStateFlow(value = false)
    val micEnabled: StateFlow<Boolean> = mutableMicEnabled

    private val mutableCameraEnabled: MutableStateFlow<Boolean> = MutableStateFlow(value = false)
    val cameraEnabled: StateFlow<Boolean> = mutableCameraEnabled

    fun changeMicrophoneState(state: Boolean) {
        mutableMicEnabled.value = state
    }

    fun changeCameraState(state: Boolean) {
        mutableCameraEnabled.value = state
    }
}
