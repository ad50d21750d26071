/*
 * Runs once when the app process starts, before any activity, service or receiver is created, and
 * hands this Application to each app-wide singleton in turn: the preference factories, the
 * database, the REST client, colours, analytics, Crashlytics, image helpers, logging and the
 * remaining clients. Every call runs synchronously on the main thread in the order written.
 */
package com.zalrorex.liveboard

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.unleash.UnleashClient
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.AppReviewClient
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.ParticipantColorManager
import com.zalrorex.liveboard.util.image.setApplication

class LiveBoardApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AccountPreferencesFactory.application = this
        SettingsPreferencesFactory.application = this
        Database.init(this)
        RetrofitClient.init(this)
        ParticipantColorManager.init(this)
        FirebaseApp.initializeApp(this)
        AnalyticsUtils.init(this)
        // FirebaseCrashlytics.getInstance() needs the default FirebaseApp, so it must stay after
        // initializeApp(); crash collection is switched on explicitly on every start.
        FirebaseCrashlytics.getInstance().apply {
            setCrashlyticsCollectionEnabled(true)
        }
        setApplication(this)
        LogUtils.setup(appContext = this)
        UnleashClient.init(this)
        AppReviewClient.init(this)
        MixpanelService.setup(this)
    }
}
