package com.zalrorex.liveboard.authentication

import android.content.ComponentName
import androidx.preference.PreferenceManager
import com.zalrorex.liveboard.authentication.ScreenDriver.nextStarted
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps.app
import com.zalrorex.liveboard.pages.UpdateDataDialog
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

/** Job 7: the first launch and an update from an older version route as LaunchActivity says. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LaunchRoutingJobTest {
    @Before
    fun startBackend() {
        Steps.assumeInBuild(Steps.LAUNCH, Steps.SIGN_IN)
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
        val launch = Steps.launchController()

        // Android's part: the started service runs, and the dialog's binding reaches it
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(UpdateDataService::class.java.name, serviceIntent.component!!.className)
        val service = Robolectric.buildService(UpdateDataService::class.java, serviceIntent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, UpdateDataService::class.java), service.get().onBind(serviceIntent))
        service.startCommand(0, 1)
        assertNotNull((launch.get() as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag(UpdateDataDialog::class.java.simpleName))
        assertEquals(null, nextStarted())

        assertTrue(waitFor { (launch.get() as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag(UpdateDataDialog::class.java.simpleName) == null })
        assertEquals(5253, settings.versionCode)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("ZOOM_TOUR"))

        // The window has its focus back once the dialog is gone
        launch.windowFocusChanged(true)
        ScreenDriver.idle()
        assertEquals(Steps.SIGN_IN, nextStarted()?.component?.className)
    }
}
