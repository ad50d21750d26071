/*
 * String delegate that never yields null: getString falls back to defaultValue when the key is
 * absent, and the elvis also covers a null return from getString.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.content.SharedPreferences
import androidx.core.content.edit

class NotNullStringPreference(val key: String, val defaultValue: String): Preference<String>() {

    override fun set(sharedPreferences: SharedPreferences, value: String) {
        sharedPreferences.edit { putString(key, value) }
    }

    override fun get(sharedPreferences: SharedPreferences): String {
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

}
