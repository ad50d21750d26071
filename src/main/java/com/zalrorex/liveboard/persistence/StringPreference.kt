/*
 * Stores a nullable string under a key in SharedPreferences, and a missing key reads back as null
 * rather than as a default.
 */
package com.zalrorex.liveboard.persistence

import android.content.Context
import android.content.SharedPreferences

class StringPreference(
    key: String,
    fileName : String? = null) : Preference<String?>(key, fileName) {

    override fun set(context: Context, value: String?) {
        getPreferences(context).edit().apply {
            // Putting null removes the key, so a later get returns null.
            putString(key, value)
        }.apply()
    }

    override fun get(context: Context): String? {
        return loadPreference(getPreferences(context))
    }


    override fun loadPreference(prefs: SharedPreferences): String? {
        return prefs.getString(key, null)
    }
}
