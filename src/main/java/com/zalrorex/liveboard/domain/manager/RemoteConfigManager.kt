/*
 * Configures Firebase Remote Config once per process and fetches values on request, reporting the
 * outcome through a Callback. initialize should run before fetchConfigs so that the fetch interval
 * and the defaults from R.xml.remote_config_defaults are in place.
 */
package com.zalrorex.liveboard.domain.manager

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.Callback
import com.zalrorex.liveboard.util.LogUtils

object RemoteConfigManager {
    /**
     * Makes repeated initialize calls return early, so settings and defaults are applied only
     * once.
     */
    private var initialized = false

    fun initialize() {
        if (initialized) return

        // 12 * 60 * 60 = 43200 seconds, which is twelve hours. Fetches inside this interval are
        // served from the cached values.
        val cacheTtlSec = 12L * 60L * 60L

        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheTtlSec)
                .build()
        FirebaseRemoteConfig.getInstance().apply {
            setConfigSettings(configSettings)
            setDefaults(R.xml.remote_config_defaults)
        }
        initialized = true
    }

    /**
     * The callback runs from the task's completion listener. onSuccess means values were fetched
     * and activated; otherwise onFailure is called, and the exception is only logged.
     */
    fun fetchConfigs(callback: Callback) {
        LogUtils.log("Trying to fetch feedback config data", RemoteConfigManager::class.java)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        LogUtils.log("Sync remote config succeeded", RemoteConfigManager::class.java)
                        callback.onSuccess()
                    } else {
                        LogUtils.log("Fetch remote configs failed. ${task.exception}", RemoteConfigManager::class.java)
                        callback.onFailure()
                    }
                }
    }
}
