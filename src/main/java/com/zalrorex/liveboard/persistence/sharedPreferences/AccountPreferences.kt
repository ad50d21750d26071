/*
 * Maps each account id to a private SharedPreferences file named "Account-" plus the id, and wraps
 * that file in an Account. getCurrentAccount reads the current id from the shared Settings and
 * keeps one cached Account, rebuilding it only when that id changes. deleteAccount removes a file
 * and clears the cache when it held that id. Both lock on this instance, so cache updates and
 * deletions don't interleave.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

class AccountPreferences(private val application: Application) {

    private var account: Account? = null
    private val settings: Settings = SettingsPreferencesFactory.settings

    fun getCurrentAccount(): Account? {
        return synchronized(this) {
            val accountId = settings.currentAccountId
            // A null current id returns null through the elvis below and leaves any cached Account
            // in place. For example, with "a" cached and current id "b", a new Account is built
            // from file "Account-b"; with current id "a", the cached one is reused.
            if(accountId==null || account?.accountId!=accountId) {
                val preferences = getAccountPreferences(accountId = accountId ?: return null)
                account = Account(sharedPreferences = preferences, accountId = accountId)
            }
            account
        }
    }

    /**
     * Builds a fresh Account on each call and leaves the current-account cache alone.
     */
    fun getAccount(accountId: String): Account {
        val preferences = getAccountPreferences(accountId = accountId)
        return Account(sharedPreferences = preferences, accountId = accountId)
    }

    fun deleteAccount(accountId: String) {
        synchronized(this) {
            application.deleteSharedPreferences(
                getAccountPreferencesFileName(accountId = accountId)
            )
            if (account?.accountId == accountId) {
                account = null
            }
        }
    }

    private fun getAccountPreferences(accountId: String): SharedPreferences {
        return application.getSharedPreferences(
            getAccountPreferencesFileName(accountId = accountId),
            Context.MODE_PRIVATE
        )
    }

    private fun getAccountPreferencesFileName(accountId: String): String {
        return "${ACCOUNT_SHARED_PREFERENCES_PREFIX}${accountId}"
    }

    fun getUserDeviceId(): String {
        return android.provider.Settings.Secure.getString(
            application.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )
    }

    companion object {
        const val ACCOUNT_SHARED_PREFERENCES_PREFIX: String = "Account-"
    }

}
