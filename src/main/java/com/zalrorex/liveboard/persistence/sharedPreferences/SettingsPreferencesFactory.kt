/*
 * Builds the Settings wrapper around the app's default SharedPreferences on first access and
 * returns that same instance afterwards; application must be assigned before settings is first
 * read.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.app.Application
import androidx.preference.PreferenceManager

object SettingsPreferencesFactory {
    lateinit var application: Application

    private var cachedSettings: Settings? = null

    val settings: Settings get() {
        cachedSettings?.let { return it }

        cachedSettings = Settings(
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
        )

        return cachedSettings!!
    }

}
