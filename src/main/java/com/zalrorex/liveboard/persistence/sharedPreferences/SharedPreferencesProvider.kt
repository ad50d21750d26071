/*
 * Supplies the SharedPreferences that Preference delegates read and write for the implementing
 * class.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.content.SharedPreferences

interface SharedPreferencesProvider {
    val sharedPreferences: SharedPreferences
}
