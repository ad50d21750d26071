/*
 * Stores the new current account id, then deletes the notification token and resets repositories
 * before sign-in.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory

fun AccountManager.prepareSignInRequest(accountId: String) {
    SettingsPreferencesFactory.settings.currentAccountId = accountId
    deleteNotificationToken()
    resetRepositories()
}
