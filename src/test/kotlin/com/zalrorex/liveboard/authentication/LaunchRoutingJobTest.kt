package com.zalrorex.liveboard.authentication

import android.content.Intent
import androidx.preference.PreferenceManager
import com.zalrorex.liveboard.authentication.ScreenDriver.nextStarted
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps.app
import com.zalrorex.liveboard.pages.UpdateDataDialog
import com.zalrorex.liveboard.pages.activities.LaunchActivity
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.UpdateDataService
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The first launch and an update from an older version route as LaunchActivity says. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LaunchRoutingJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(app)
    }

    @Test
    fun firstLaunchAndUpdateFromAnOlderVersion() {
        val settings = SettingsPreferencesFactory.settings
        assertTrue(settings.isFirstLaunch)
        assertEquals(Steps.SIGN_IN, Steps.launch().component!!.className)
        assertFalse(settings.isFirstLaunch)
        assertEquals(5253, settings.versionCode)

        // The same device after installing this version over 5150, which kept the zoom tour flag
        settings.versionCode = 5150
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ZOOM_TOUR", true).commit()
        // Android's part: the dialog's binding reaches the service; the started service's command
        // runs on the main thread before the binding connects
        val serviceIntent = Intent(app, UpdateDataService::class.java)
        val service = Robolectric.buildService(UpdateDataService::class.java, serviceIntent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(serviceIntent.component, service.get().onBind(serviceIntent))
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Steps.launcherIntent).setup()
        launch.get().onWindowFocusChanged(true)
        launch.get().supportFragmentManager.executePendingTransactions()
        assertEquals(UpdateDataService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNotNull(launch.get().supportFragmentManager.findFragmentByTag(UpdateDataDialog::class.java.simpleName))
        assertEquals(null, nextStarted())
        service.startCommand(0, 1)

        assertTrue(waitFor { launch.get().supportFragmentManager.findFragmentByTag(UpdateDataDialog::class.java.simpleName) == null })
        assertEquals(5253, settings.versionCode)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("ZOOM_TOUR"))

        // The window has its focus back once the dialog is gone
        launch.windowFocusChanged(true)
        ScreenDriver.idle()
        assertEquals(Steps.SIGN_IN, nextStarted()?.component?.className)
    }
}
