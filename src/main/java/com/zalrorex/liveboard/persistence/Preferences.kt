/*
 * Stores and reads one typed value under a key in SharedPreferences, using getPreferences from the
 * Preference base class. set chooses the put call from the runtime type of the value.
 * loadPreference chooses the getter from the declared valueType, so the two must match.
 */
package com.zalrorex.liveboard.persistence

import android.content.Context
import android.content.SharedPreferences
import kotlin.reflect.KClass

class Preferences<T : Any>(
    key: String,
    val defaultValue : T,
    private val valueType: KClass<T>,
    fileName : String? = null) : Preference<T>(key, fileName) {


    override fun set(context: Context, value: T) {
        // The inner apply is Kotlin's scope function on the editor, and the outer apply() commits
        // the edit asynchronously.
        getPreferences(context).edit().apply {
            // Other types are saved with toString, but loadPreference throws for such a valueType,
            // so they cannot be read back here.
            when (value) {
                is String -> putString(key, value)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()

    }

    override fun get(context: Context): T {
        return loadPreference(getPreferences(context))
    }


    /**
     * Each branch casts defaultValue to the type that valueType selects, so a mismatched default
     * throws ClassCastException.
     */
    override fun loadPreference(prefs: SharedPreferences): T {
        val result: Any? = when (valueType) {
            String::class -> prefs.getString(key, defaultValue as String)
            Boolean::class -> prefs.getBoolean(key, defaultValue as Boolean)
            Int::class -> prefs.getInt(key, defaultValue as Int)
            Long::class -> prefs.getLong(key, defaultValue as Long)
            Float::class -> prefs.getFloat(key, defaultValue as Float)
            else -> throw IllegalArgumentException("Not supported type: $valueType")
        }

        return result as T
    }
}
