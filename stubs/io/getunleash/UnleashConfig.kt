// Stands in for io.getunleash:unleash-android-proxy-sdk's UnleashConfig (not served here).
package io.getunleash

import io.getunleash.polling.PollingMode

/**
 * build() leaves an unset proxyUrl or clientKey as an empty string, unlike the SDK's builder,
 * which throws when either is missing.
 */
class UnleashConfig(
    val proxyUrl: String,
    val clientKey: String,
    val pollingMode: PollingMode,
    val environment: String?,
) {
    class Builder {
        private var proxyUrl = ""
        private var clientKey = ""
        private var pollingMode: PollingMode = io.getunleash.polling.PollingModes.autoPoll(60)
        private var environment: String? = null

        fun proxyUrl(url: String) = apply { proxyUrl = url }
        fun clientKey(key: String) = apply { clientKey = key }
        fun pollingMode(mode: PollingMode) = apply { pollingMode = mode }
        fun environment(environment: String) = apply { this.environment = environment }
        fun build() = UnleashConfig(proxyUrl, clientKey, pollingMode, environment)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
