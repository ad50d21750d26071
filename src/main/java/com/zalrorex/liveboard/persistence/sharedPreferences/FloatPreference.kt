/*
 * Float delegate over one key: a missing key reads as defaultValue, and each set opens its own
 * edit block, which applies rather than commits by default.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.content.SharedPreferences
import androidx.core.content.edit

class FloatPreference(val key: String, val defaultValue: Float): Preference<Float>() {
    override fun set(sharedPreferences: SharedPreferences, value: Float) {
        sharedPreferences.edit { putFloat(key, value) }
    }

    override fun get(sharedPreferences: SharedPreferences): Float {
        return sharedPreferences.getFloat(key, defaultValue)
    }

}
