// Stands in for io.getunleash:unleash-android-proxy-sdk's UnleashClient (not served here): it
// fetches the toggles for its context from the proxy url (the backend replacement holds them), in
// the Unleash frontend API's form {"toggles":[{"name","enabled","variant":{"name","enabled",
// "payload":{"type","value"}}}]}, at start, on each context update and at every poll.
package io.getunleash

import io.getunleash.polling.TogglesUpdatedListener
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Payload(val type: String, val value: String) {
    val valueAsString: String get() = value
}

class Variant(val name: String, val enabled: Boolean, val payload: Payload? = null)

class UnleashClient(private val config: UnleashConfig, @Volatile private var context: UnleashContext) {

    private class Toggle(val enabled: Boolean, val variant: Variant)

    @Volatile
    private var toggles: Map<String, Toggle> = emptyMap()
    private var togglesJson: String? = null
    private val listeners = CopyOnWriteArrayList<TogglesUpdatedListener>()
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "unleash").apply { isDaemon = true } }

    init {
        val interval = config.pollingMode.pollIntervalSeconds
        executor.scheduleWithFixedDelay(::fetchToggles, 0, interval, TimeUnit.SECONDS)
    }

    fun addTogglesUpdatedListener(listener: TogglesUpdatedListener) {
        listeners.add(listener)
    }

    fun updateContext(context: UnleashContext) {
        this.context = context
        executor.execute(::fetchToggles)
    }

    fun isEnabled(toggleName: String, defaultValue: Boolean = false): Boolean =
        toggles[toggleName]?.enabled ?: defaultValue

    fun getVariant(toggleName: String): Variant =
        toggles[toggleName]?.variant ?: Variant("disabled", false)

    private fun query(): String {
        val params = mutableListOf<Pair<String, String>>()
        context.appName?.let { params.add("appName" to it) }
        (context.environment ?: config.environment)?.let { params.add("environment" to it) }
        context.properties.forEach { (key, value) -> params.add("properties[$key]" to value) }
        return params.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
    }

    private fun fetchToggles() {
        val json = try {
            val connection = URL(config.proxyUrl + "?" + query()).openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", config.clientKey)
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            try {
                if (connection.responseCode != 200) return
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            return
        }
        if (json == togglesJson) return
        val array = try { JSONObject(json).getJSONArray("toggles") } catch (e: Exception) { return }
        toggles = (0 until array.length()).map { array.getJSONObject(it) }.associate { toggle ->
            val variant = toggle.optJSONObject("variant")
            val payload = variant?.optJSONObject("payload")?.let { Payload(it.optString("type"), it.optString("value")) }
            toggle.getString("name") to Toggle(
                toggle.optBoolean("enabled"),
                Variant(variant?.optString("name") ?: "disabled", variant?.optBoolean("enabled") ?: false, payload)
            )
        }
        togglesJson = json
        listeners.forEach { it.onTogglesUpdated() }
    }

    class Builder {
        private var config: UnleashConfig? = null
        private var context: UnleashContext? = null

        fun unleashConfig(config: UnleashConfig) = apply { this.config = config }
        fun unleashContext(context: UnleashContext) = apply { this.context = context }
        fun build() = UnleashClient(config!!, context ?: UnleashContext.newBuilder().build())
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
