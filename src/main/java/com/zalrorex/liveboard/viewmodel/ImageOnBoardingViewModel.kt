package com.zalrorex.liveboard.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Owns the `imageOnBoarding` flow for the image onboarding. */
class ImageOnBoardingViewModel : ViewModel() {

    /**
     * Nothing here resets it to false, so once true it stays true for this ViewModel's lifetime.
     */
    private val _imageOnBoarding: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /** True once the image onboarding has been completed. */
    val imageOnBoarding: StateFlow<Boolean> = _imageOnBoarding

    /** Marks the image onboarding as complete. */
    fun onImageOnBoardingCompleted() {
        // Repeat calls emit nothing new, since StateFlow skips equal values.
        _imageOnBoarding.value = true
    }
}
