package com.zalrorex.liveboard.authentication

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.zalrorex.liveboard.authentication.ScreenDriver.nextStarted
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL

/**
 * The steps the sign-in jobs share: the launcher's start, and what other people do on the backend.
 */
object Steps {
    private const val ACTIVITIES = "com.zalrorex.liveboard.pages.activities."
    const val LAUNCH = ACTIVITIES + "LaunchActivity"
    const val SIGN_IN = ACTIVITIES + "SignInActivity"
    const val MAIN = ACTIVITIES + "MainActivity"
    const val BOARD = ACTIVITIES + "BoardActivity"
    const val EXTRA_IS_FROM_SIGNUP = "extra.is_from_sign_up"


    /** The launcher's LaunchActivity, created and resumed, with window focus. */
    fun launchController(intent: Intent = launcherIntent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(LAUNCH) as Class<Activity>
        return Robolectric.buildActivity(type, Intent(intent).setClassName(app, LAUNCH)).setup().windowFocusChanged(true)
    }
    val app get() = RuntimeEnvironment.getApplication()

    /** A device as Android sets it up: its network has internet and it has an ANDROID_ID (Robolectric leaves both out). */
    fun device() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }
    fun text(res: Int): String = app.getString(res)

    val launcherIntent: Intent get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Starts LaunchActivity with the intent as the launcher or a link does; returns where it routes to. */
    fun launch(intent: Intent = launcherIntent): Intent {
        launchController(intent)
        ScreenDriver.idle()
        return nextStarted()!!
    }

    fun signInScreen(intent: Intent = launcherIntent): Activity {
        val next = launch(intent)
        assertEquals(Steps.SIGN_IN, next.component!!.className)
        return ScreenDriver.start(next)
    }

    fun waitForStarted(activity: String): Intent {
        var intent: Intent? = null
        assertTrue("$activity not started",
            waitFor { nextStarted()?.also { intent = it }?.component?.className == activity })
        return intent!!
    }

    /** A call to the backend from elsewhere (the web app, another device); returns the payload. */
    fun backend(method: String, path: String, body: JSONObject = JSONObject(), token: String? = null): JSONObject {
        val connection = URL(LocalBackend.baseUrl + "/api/v4/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (method != "GET") {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("payload")
    }

    /** An account made on the web app; returns its access token. */
    fun signUpOnBackend(email: String, password: String): String =
        backend("POST", "auth/sign-up", JSONObject().put("email", email).put("password", password)
            .put("firstName", "Ann").put("lastName", "Lee").put("role", "teacher")
            .put("termsAndPrivacyAccepted", true)).getString("accessToken")
}
