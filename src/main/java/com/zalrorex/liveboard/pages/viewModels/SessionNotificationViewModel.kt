/*
 * Gives the notification screen the account and settings preferences, plus the current account's
 * live sessions from the past week as LiveData.
 */
package com.zalrorex.liveboard.pages.viewModels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.persistence.models.LiveSessionMeta
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory

class SessionNotificationViewModel(application: Application) : AndroidViewModel(application) {

    val accountsPreferences: AccountPreferences = AccountPreferencesFactory.accountsPreferences
    val settings: Settings = SettingsPreferencesFactory.settings

    /**
     * Lazy, so the one-week cutoff is fixed at first access and does not move while the ViewModel
     * lives; it is null when getLiveSessionsFlow returns null.
     */
    val liveSessionsLiveData: LiveData<List<LiveSessionMeta>>? by lazy {
        // 604_800_000 ms = 7 days
        val oneWeekAgo = System.currentTimeMillis() - 604_800_000L
        // asLiveData collects the flow only while the LiveData has active observers.
        DrawingManager.getLiveSessionsFlow(oneWeekAgo, settings.currentAccountId)?.asLiveData()
    }

}
