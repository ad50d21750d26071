package com.zalrorex.liveboard.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns the `graphOnBoarding` flow that tracks whether the user has finished
 * the graph onboarding.
 */
class GraphOnBoardingViewModel : ViewModel() {

    /**
     * Starts false on every new ViewModel; completion is kept in memory only and is not restored
     * after clearing.
     */
    private val _graphOnBoarding: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /** True once the graph onboarding has been completed. */
    val graphOnBoarding: StateFlow<Boolean> = _graphOnBoarding

    /** Marks the graph onboarding as complete. */
    fun onGraphOnBoardingCompleted() {
        // StateFlow ignores equal values, so repeated calls send nothing new to collectors.
        _graphOnBoarding.value = true
    }
}
