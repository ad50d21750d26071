// Stands in for io.getunleash:unleash-android-proxy-sdk's polling modes (not served here).
package io.getunleash.polling

open class PollingMode(val pollIntervalSeconds: Long)

object PollingModes {
    /** Fetch the toggles at start and then every pollIntervalSeconds. */
    @JvmStatic
    fun autoPoll(pollIntervalSeconds: Long) = PollingMode(pollIntervalSeconds)
}

/** Told when a fetch brought toggles that differ from the ones held. */
fun interface TogglesUpdatedListener {
    fun onTogglesUpdated()
}
