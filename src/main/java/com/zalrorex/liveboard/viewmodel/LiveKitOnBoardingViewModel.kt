package com.zalrorex.liveboard.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns the `livekitOnBoarding` flow. Set to true once the LiveKit onboarding
 * has been completed.
 */
class LiveKitOnBoardingViewModel : ViewModel() {

    /**
     * Exposed read-only through livekitOnBoarding, so only onLiveKitOnBoardingCompleted can change
     * it, and only from false to true.
     */
    private val _livekitOnBoarding: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /** True once the LiveKit onboarding has been completed. */
    val livekitOnBoarding: StateFlow<Boolean> = _livekitOnBoarding

    /** Marks the LiveKit onboarding as complete. */
    fun onLiveKitOnBoardingCompleted() {
        _livekitOnBoarding.value = true
    }
}
