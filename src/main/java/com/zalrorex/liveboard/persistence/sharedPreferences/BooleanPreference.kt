/*
 * Reads and writes one Boolean under a fixed key and returns defaultValue when the key is absent;
 * the KTX edit block applies each write asynchronously by default.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.content.SharedPreferences
import androidx.core.content.edit

class BooleanPreference(val key: String, val defaultValue: Boolean): Preference<Boolean>() {

    override fun set(sharedPreferences: SharedPreferences, value: Boolean) {
        sharedPreferences.edit { putBoolean(key, value) }
    }

    override fun get(sharedPreferences: SharedPreferences): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

}
