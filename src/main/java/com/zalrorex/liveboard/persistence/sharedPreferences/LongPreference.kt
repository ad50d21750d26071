/*
 * Long delegate over one key: absent keys read as defaultValue, and each set runs a separate edit
 * block that applies asynchronously.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.content.SharedPreferences
import androidx.core.content.edit

class LongPreference(val key: String, val defaultValue: Long): Preference<Long>() {

    override fun set(sharedPreferences: SharedPreferences, value: Long) {
        sharedPreferences.edit { putLong(key, value) }
    }

    override fun get(sharedPreferences: SharedPreferences): Long {
        return sharedPreferences.getLong(key, defaultValue)
    }

}
