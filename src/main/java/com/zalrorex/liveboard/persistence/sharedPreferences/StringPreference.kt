/*
 * Nullable string delegate: a missing key reads as defaultValue, which is null unless one is
 * given, and setting null removes the key, because putString treats null as a removal.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.content.SharedPreferences
import androidx.core.content.edit

class StringPreference(val key: String, val defaultValue: String? = null): Preference<String?>() {

    override fun set(sharedPreferences: SharedPreferences, value: String?) {
        sharedPreferences.edit { putString(key, value) }
    }

    override fun get(sharedPreferences: SharedPreferences): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

}
