package com.zalrorex.liveboard.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Settings screen ViewModel. Holds the list of reasons.
 */
class SettingsViewModel : ViewModel() {
    val reasonsLiveData = MutableLiveData<List<String>>()
}
