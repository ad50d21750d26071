/*
 * Supplies path data templates, preferring a copy cached as JSON in the settings and falling back
 * to a network fetch. The single suspend method switches to the IO dispatcher and decodes the
 * cached PathDataMeta. It returns the cache if it was fetched less than a day ago. Otherwise it
 * calls AppClient, keeps only complete entries, stamps the current time, writes the encoded result
 * back to the settings and returns it as a UiResponse. A network failure yields an unknown-error
 * string resource, and a failed encode yields an invalid-response one.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.PathDataTemplate
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.client.AppClient
import com.zalrorex.liveboard.persistence.models.PathDataMeta
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.encodeToJson
import com.zalrorex.liveboard.util.getDefaultJsonConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cache lifetime: 24 × 60 × 60 × 1000 = 86,400,000 ms.
 */
private const val ONE_DAY_MILLIS = 86_400_000L

class ToolsManger {
    suspend fun fetchPathDataTemplates(): UiResponse<PathDataMeta> {
        return withContext(Dispatchers.IO) {
            val appSettings = SettingsPreferencesFactory.settings
            appSettings.pathDataTemplates?.let {
                val meta = decodeToObject(
                    input = it,
                    deserializer = PathDataMeta.serializer(),
                    json = getDefaultJsonConfiguration()
                )

                /**
                 *  Use local templates for 24 hours
                 * */
                if (meta != null && meta.fetchDate > System.currentTimeMillis() - ONE_DAY_MILLIS) {
                    // Example: data fetched at time T passes this check at T + 23h, while at T +
                    // 24h or later the strict comparison fails and a new fetch follows; a cached
                    // string that decodes to null also falls through to the fetch.
                    return@withContext UiResponse.Success(data = meta)
                }
            }

            // fetch new templates
            LogUtils.log("Trying to fetch path data templates", ActionManager::class.java)
            val client = AppClient()
            when (
                val response =
                    client.getPathDataTemplates()
                ) {
                is Success -> {
                    LogUtils.log(
                        "Fetch path data templates succeeded. ${response.data}",
                        ActionManager::class.java
                    )

                    // convert response to actual templates
                    val templates = response.data.mapNotNull {
                        // Entries missing any of path data, width or height are dropped instead of
                        // failing the response, so the list may be shorter than the response or
                        // empty.
                        val pathData = it.pathData ?: return@mapNotNull null
                        val width = it.viewBoxWidth ?: return@mapNotNull null
                        val height = it.viewBoxHeight ?: return@mapNotNull null
                        PathDataTemplate(
                            pathData = pathData,
                            width = width,
                            height = height
                        )
                    }
                    // Stamping the current time restarts the 24-hour window checked above on the
                    // next call.
                    val meta = PathDataMeta(
                        fetchDate = System.currentTimeMillis(),
                        pathDataTemplates = templates
                    )
                    // If encoding gives null, nothing is written to the settings and the fetched
                    // templates are discarded in favour of an error.
                    val os = encodeToJson(
                        meta,
                        PathDataMeta.serializer(),
                        getDefaultJsonConfiguration()
                    ) ?: return@withContext UiResponse.Failure(R.string.error_invalid_response)

                    // save templates to local storage for later use
                    appSettings.pathDataTemplates = os

                    UiResponse.Success(data = meta)
                }
                is Failure -> {
                    LogUtils.log(
                        "Fetch path data templates failed. ${response.error}",
                        ActionManager::class.java
                    )
                    // The error detail only reaches the log; the caller gets just the generic
                    // string resource.
                    UiResponse.Failure(R.string.error_unknown)
                }
            }
        }
    }
}
