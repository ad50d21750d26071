/*
 * Builds one process-wide Unleash client from string resources and offers feature-toggle checks
 * and decoding of variant payloads. init must run before any other member, because both properties
 * are lateinit and reading them earlier throws. After init, each toggles-updated callback rebuilds
 * the context through updateClient, and every toggle query goes through the shared unleashClient.
 */
package com.zalrorex.liveboard.network.unleash

import android.app.Application
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.getDefaultJsonConfiguration
import io.getunleash.UnleashConfig
import io.getunleash.UnleashContext
import io.getunleash.polling.PollingModes
import kotlinx.serialization.serializer

object UnleashClient {
    lateinit var unleashClient: io.getunleash.UnleashClient
    lateinit var unleashConfig: UnleashConfig
    /**
     * The config and the context read the same environment resource, so the two always agree on
     * it.
     */
    fun init(application:LiveBoardApplication) {
        var unleashContext = getUnleashContext(application)
        unleashConfig = UnleashConfig.newBuilder()
            .proxyUrl(application.resources.getString(R.string.unleash_url))
            .clientKey(application.resources.getString(R.string.key_unleash_client))
            .pollingMode(PollingModes.autoPoll(604800))//7 days
            .environment(application.resources.getString(R.string.unleash_environment))
            .build();
        unleashClient = io.getunleash.UnleashClient.newBuilder()
            .unleashConfig(unleashConfig)
            .unleashContext(unleashContext)
            .build()
        unleashClient.addTogglesUpdatedListener({
            updateClient(application)
        })
    }
    fun updateClient(application:Application){
        unleashClient.updateContext(getUnleashContext(application))
    }
    /**
     * Context sent with each evaluation: app name, environment and a single platform property
     * taken from UnleashConfigs.
     */
    private fun getUnleashContext(application:Application):UnleashContext{
        return UnleashContext.newBuilder()
            .appName(application.resources.getString(R.string.unleash_app_name))
            .environment(application.resources.getString(R.string.unleash_environment))
            .properties(
                mutableMapOf(
                    PROPERTY_KEY_PLATFORM to PROPERTY_VALUE_PLATFORM
                ))
            .build()
    }
    /**
     * Reads the variant's payload as a string and decodes it into T with the default JSON
     * configuration; returns null when the variant has no payload or no string value. T is reified
     * so serializer() can resolve it at the call site.
     */
    inline fun <reified T>getDataByVariant( variant :String):T?{
        return  unleashClient.getVariant(variant).payload?.valueAsString?.
            let { decodeToObject(it, serializer(), getDefaultJsonConfiguration()) }
    }
    fun isRotationEnable():Boolean{
        return unleashClient.isEnabled(TOGGLE_IMAGE_ROTATION)
    }
    fun isAppReviewEnabled():Boolean{
        return unleashClient.isEnabled(TOGGLE_APP_REVIEW_RATING)
    }
}
