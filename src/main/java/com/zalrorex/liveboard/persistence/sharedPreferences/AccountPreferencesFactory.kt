/*
 * Holds one lazily built AccountPreferences; application must be assigned before
 * accountsPreferences is first read, or the lateinit access throws.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.app.Application

object AccountPreferencesFactory {
    lateinit var application: Application
    val accountsPreferences: AccountPreferences by lazy {
        AccountPreferences(
            application = application
        )
    }
}
