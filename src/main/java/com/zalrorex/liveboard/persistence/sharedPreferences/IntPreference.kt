/*
 * Int delegate over one key: get falls back to defaultValue when the key is missing, and set
 * writes through an edit block that applies asynchronously.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.content.SharedPreferences
import androidx.core.content.edit

class IntPreference(val key: String, val defaultValue: Int): Preference<Int>() {
    override fun set(sharedPreferences: SharedPreferences, value: Int) {
        sharedPreferences.edit { putInt(key, value) }
    }

    override fun get(sharedPreferences: SharedPreferences): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

}
