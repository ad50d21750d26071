// Stands in for com.mixpanel.android:mixpanel-android's MixpanelAPI (not served here): the events,
// super properties and profile properties are kept in memory for the process instead of being
// sent to Mixpanel.
package com.mixpanel.android.mpmetrics

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class MixpanelAPI private constructor(val token: String) {

    class Event(val name: String, val distinctId: String?, val properties: JSONObject)

    private val superProperties = JSONObject()
    var distinctId: String? = null
        private set
    val events = mutableListOf<Event>()
    val people = People()

    fun identify(distinctId: String) = synchronized(this) {
        this.distinctId = distinctId
    }

    fun reset() = synchronized(this) {
        // Leaves the id null until the next identify, unlike Mixpanel, whose reset makes a new
        // anonymous id.
        distinctId = null
        clearSuperProperties()
        people.properties.keys().asSequence().toList().forEach { people.properties.remove(it) }
    }

    fun registerSuperProperties(properties: JSONObject) = synchronized(this) {
        properties.keys().forEach { superProperties.put(it, properties.get(it)) }
    }

    fun clearSuperProperties() = synchronized(this) {
        superProperties.keys().asSequence().toList().forEach { superProperties.remove(it) }
    }

    fun track(eventName: String) = track(eventName, null)

    fun track(eventName: String, properties: JSONObject?) = synchronized(this) {
        // Only super properties and the given ones go in, the given ones winning. Mixpanel also
        // adds its own, such as the time and distinct_id, but this stub keeps the id beside the
        // event instead.
        val all = JSONObject(superProperties.toString())
        properties?.keys()?.forEach { all.put(it, properties.get(it)) }
        events.add(Event(eventName, distinctId, all))
    }

    /** The profile of the identified user. */
    inner class People {
        val properties = JSONObject()

        fun set(properties: JSONObject) = synchronized(this@MixpanelAPI) {
            properties.keys().forEach { this.properties.put(it, properties.get(it)) }
        }

        /** Adds the values not yet in the list property. */
        fun union(name: String, values: JSONArray) = synchronized(this@MixpanelAPI) {
            val list = properties.optJSONArray(name) ?: JSONArray().also { properties.put(name, it) }
            val present = (0 until list.length()).map { list.get(it) }.toMutableSet()
            for (i in 0 until values.length()) {
                if (present.add(values.get(i))) list.put(values.get(i))
            }
        }
    }

    companion object {
        private val instances = mutableMapOf<String, MixpanelAPI>()

        /** One instance per project token. */
        @JvmStatic
        fun getInstance(context: Context, token: String, trackAutomaticEvents: Boolean): MixpanelAPI =
            synchronized(instances) { instances.getOrPut(token) { MixpanelAPI(token) } }
    }
}
