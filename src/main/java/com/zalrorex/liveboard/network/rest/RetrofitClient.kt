/*
 * Holds one shared Retrofit built with the logged-in account's auth token. init must run before
 * instance is read, and each later init call replaces the client.
 */
package com.zalrorex.liveboard.network.rest

import android.app.Application
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import retrofit2.Retrofit

object RetrofitClient {
    private var retrofit: Retrofit? = null

    fun init(application: Application) {
        synchronized(this) {
            // With no current account, the factory gets a null token.
            val loggedAccount = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
            retrofit =
                RetrofitFactory.build(application, loggedAccount?.authToken)
        }
    }

    val instance: Retrofit
        get() {
            return retrofit ?: throw IllegalStateException("Call init first")
        }
}
