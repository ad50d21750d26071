/*
 * Checks the profile picture flow from the settings header: the picker asks for content, and the
 * test answers as a files app would. A valid PNG shared through the app's FileProvider is
 * uploaded, stored for the current account and shown in the header through Coil. A file that is
 * not an image only raises a toast and leaves the account's local image unset.
 */
package com.zalrorex.liveboard.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.core.content.FileProvider
import coil.request.SuccessResult
import coil.result
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.plans.PlansSteps
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.settings.SettingsScreens.openSettings
import com.zalrorex.liveboard.settings.SettingsScreens.dashboard
import com.zalrorex.liveboard.settings.SettingsScreens.tap
import com.zalrorex.liveboard.settings.SettingsScreens.view
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A profile picture picked from a file is uploaded and shown in the settings header. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfilePictureJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    @Test
    fun pictureFromAFile() {
        PlansSteps.account("ann@example.com")
        dashboard("ann@example.com")
        val settings = openSettings()
        tap(view(R.id.pickAccountImageButton))
        tap(text(R.string.pick_image_from_gallery))

        // The files app the picker starts answers with a file it shares through a content URI
        val picked = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picked.intent.action)
        val picture = File(Steps.app.cacheDir, "holiday.png").apply {
            // A real 40 by 30 PNG is written, so the app has an image it can decode.
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The authority must match the provider the app declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(Steps.app, "com.zalrorex.liveboard.fileProvider", picture)
        // Delivers the picked URI as the picker's successful result.
        shadowOf(settings).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(uri))

        val user = LocalBackend.state.userByEmail("ann@example.com")!!
        // A lambda, so every call reads the current account afresh while waiting.
        val account = { AccountPreferencesFactory.accountsPreferences.getCurrentAccount()!! }
        // A local image name appears once the picture has been stored for the account.
        assertTrue(waitFor { account().localImageName != null })
        // The account's image URL is the one the backend stored for the user.
        assertEquals(user.profileImageUrl!!, account().imageUrl)
        val stored = FileManager.getInstance(Steps.app).getProfileImage(account().localImageName!!)
        val image = settings.findViewById<ImageView>(R.id.accountImage)
        // Coil's successful request must have loaded the stored local file, not the picked one.
        assertTrue(waitFor { (image.result as? SuccessResult)?.request?.data == stored })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aDamagedPictureFileIsRefusedWithAMessage() {
        PlansSteps.account("ann@example.com")
        dashboard("ann@example.com")
        val settings = openSettings()
        tap(view(R.id.pickAccountImageButton))
        tap(text(R.string.pick_image_from_gallery))

        // The files app answers with a file path to a picture that was cut off while copying
        val picked = shadowOf(settings).nextStartedActivityForResult
        // Text, not image data, under a .png name.
        val picture = File(Steps.app.cacheDir, "broken.png").apply { writeText("not a picture") }
        // A plain file URI, not a content URI from the FileProvider.
        shadowOf(settings).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == Steps.text(R.string.error_file_not_found) })
        // The failed pick stores no image for the account.
        assertEquals(null, AccountPreferencesFactory.accountsPreferences.getCurrentAccount()!!.localImageName)
    }
}
