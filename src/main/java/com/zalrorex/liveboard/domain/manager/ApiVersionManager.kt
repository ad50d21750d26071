/*
 * Returns the supported-version data, reusing a copy cached in settings while it is under a day
 * old and otherwise fetching it over the network on the IO dispatcher. A successful fetch is
 * converted, written back to settings as a string and wrapped as a UI success. A failed fetch
 * becomes a UI failure carrying a string resource id. The cached string is written with toString
 * and read back with SupportedVersionData.fromString, so the two must stay compatible.
 */
package com.zalrorex.liveboard.domain.manager

import android.text.format.DateUtils
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.converters.toSupportedVersionData
import com.zalrorex.liveboard.domain.data.SupportedVersionData
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.client.AppClient
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApiVersionManager {

    private val apiVersionClient = AppClient()
    private val settings: Settings = SettingsPreferencesFactory.settings

    suspend fun getSupportedVersionDetails(): UiResponse<SupportedVersionData> {
        // Integer division by DAY_IN_MILLIS gives 0 for any age under 24 hours: 23 h gives 0 and
        // the cache is used, 25 h gives 1 and a refetch follows.
        settings.supportedVersionData?.let { supportedVersionDataStr ->
            val supportedVersionData = SupportedVersionData.fromString(supportedVersionDataStr)
            // Cached data is reused while it was fetched less than a day ago
            if ((System.currentTimeMillis() - supportedVersionData.lastFetchDate) / DateUtils.DAY_IN_MILLIS == 0L
            ) return UiResponse.Success(supportedVersionData)
        }
        // Reached when nothing is cached or the cached copy is a day old or more.
        return getSupportedVersionAsync()
    }

    private suspend fun getSupportedVersionAsync(): UiResponse<SupportedVersionData> = withContext(Dispatchers.IO) {
        LogUtils.log("Trying to get new app version", ApiVersionManager::class.java)
        apiVersionClient.getSupportedVersion().run {
            when (this) {
                is Success -> {
                    LogUtils.log("Fetch latest app version completed successfully", ApiVersionManager::class.java)
                    data.toSupportedVersionData().let {
                        // Overwrites the cached string with the new result, which later calls read
                        // back through fromString.
                        settings.supportedVersionData = it.toString()
                        UiResponse.Success(it)
                    }
                }
                is Failure -> {
                    LogUtils.log("Fetch latest app version failed. $error", ApiVersionManager::class.java)
                    // Falls back to a generic connection-failure message when the error carries no
                    // string resource.
                    UiResponse.Failure(error.msgRes ?: R.string.error_connection_failed)
                }
            }
        }
    }

}
