// Stands in for io.getunleash:unleash-android-proxy-sdk's UnleashContext (not served here).
package io.getunleash

class UnleashContext(
    val appName: String?,
    val environment: String?,
    val properties: Map<String, String>,
) {
    /**
     * This builder has no userId, sessionId or remoteAddress setters, which the SDK's
     * UnleashContext.Builder offers.
     */
    class Builder {
        private var appName: String? = null
        private var environment: String? = null
        private var properties: Map<String, String> = emptyMap()

        fun appName(appName: String) = apply { this.appName = appName }
        fun environment(environment: String) = apply { this.environment = environment }
        fun properties(properties: MutableMap<String, String>) = apply { this.properties = properties.toMap() }
        fun build() = UnleashContext(appName, environment, properties)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
