package com.zalrorex.liveboard

import android.app.Activity
import com.zalrorex.liveboard.authentication.ScreenDriver
import localbackend.LocalBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of the program's start (README, "Start"): Robolectric has created the
 * application from the manifest; this runs the backend replacement on 127.0.0.1, launches
 * LaunchActivity as the launcher does, gives it window focus, follows the activities the program
 * starts, and leaves a screenshot of the screen it reached in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        LocalBackend.start(app)
        val launcherIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launch: Activity = ScreenDriver.start(launcherIntent)
        val reached = ScreenDriver.follow(launch)
        ScreenDriver.screenshot(reached, File("target/start-screen.png"))
        println("Reached ${reached.javaClass.simpleName}: ${ScreenDriver.texts(reached)}")
    }
}
