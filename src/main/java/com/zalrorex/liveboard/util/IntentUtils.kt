/*
 * Builds and launches the intents the app uses to open links, pick images and PDFs, take, crop,
 * view and share media, email support and open the app's settings page. Launch helpers catch only
 * ActivityNotFoundException and turn it into false, so callers branch on the result instead of
 * crashing when no app handles the intent; other exceptions still propagate. Intents that pass a
 * file to another app expose it as a content uri through the FileProvider authority. The
 * IntentUtils object forwards Java callers to the top-level builders.
 */
package com.zalrorex.liveboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import java.io.File

/**
 * Returns false and shows a warning toast when no installed app can view the uri; true only means
 * an activity was started, not that the link loaded.
 */
fun Activity.openUrl(uri: Uri): Boolean {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = uri

    if (intent.startActivityIfFound(this).not()) {
        showToast(R.string.warning_open_url_app_not_found, true)
        return false
    }

    return true
}

fun Activity.openUrl(uri: String) {
    val parsedUri = Uri.parse(uri)
    // The boolean result is dropped, so callers of the string form only learn of a failure through
    // the toast.
    openUrl(parsedUri)
}

fun Intent.startActivityIfFound(activity: Activity): Boolean {
    val foundApp = try {
        activity.startActivity(this)
        true
    } catch (exception: ActivityNotFoundException) {
        false
    }
    return foundApp
}

/**
 * The form with the intent as first argument, which many callers use.
 */
@JvmName("startActivityIfFoundOf")
fun startActivityIfFound(intent: Intent, activity: Activity): Boolean = intent.startActivityIfFound(activity)

fun ActivityResultLauncher<Intent>.launchActivity(intent: Intent?): Boolean {
    val foundApp = try {
        // StartActivityForResult launchers take a non-null Intent; a missing one launches nothing.
        launch(intent ?: return false)
        true
    } catch (exception: ActivityNotFoundException) {
        false
    }
    return foundApp
}

fun ActivityResultLauncher<Uri>.launchActivity(uri: Uri): Boolean {
    val foundApp = try {
        launch(uri)
        true
    } catch (exception: ActivityNotFoundException) {
        false
    }
    return foundApp
}

fun makePickImageFromFilesIntent() = Intent().apply {
    action = Intent.ACTION_GET_CONTENT
    setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
    addCategory(Intent.CATEGORY_OPENABLE)
    // Limits the picker to content already on the device; the PDF picker below passes false and
    // allows remote sources.
    putExtra(Intent.EXTRA_LOCAL_ONLY, true)
}

fun makeShowVideoIntent(videoUri: Uri?) = Intent().apply {
    action = Intent.ACTION_VIEW
    // Assigning flags replaces any others; the read grant lets the viewer open a content uri it
    // has no permission for.
    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    setDataAndType(videoUri, "video/*")
}

fun Context.makeSendSupportEmailIntent(fileAttachment: File?) = Intent().apply {
    action = Intent.ACTION_SEND
    type = "text/html"
    val currentAccount = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
    // The current account's support address is used when present; with no account or a null
    // address the string resource is the recipient.
    putExtra(Intent.EXTRA_EMAIL, arrayOf(currentAccount?.supportEmail ?: getString(R.string.liveboard_android_support_email)))
    // Without a current account the device-details message carries an empty user email.
    val userEmail = currentAccount?.email ?: ""
    val message = getString(R.string.send_support_email_device_details, Build.MODEL, Build.VERSION.RELEASE, "6.6.6", userEmail)
    putExtra(Intent.EXTRA_TEXT, message)
    fileAttachment?.let {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths this
        // provider exposes.
        val uriForFile = FileProvider.getUriForFile(this@makeSendSupportEmailIntent, "com.zalrorex.liveboard.fileProvider", it)
        putExtra(Intent.EXTRA_STREAM, uriForFile)
    }
}

fun makePickLocalPdfIntent() = Intent().apply {
    type = "application/pdf"
    action = Intent.ACTION_GET_CONTENT
    addCategory(Intent.CATEGORY_OPENABLE)
    putExtra(Intent.EXTRA_LOCAL_ONLY, false)
}

fun Context.makeImageShareIntent(vararg uris: Uri) = makeShareIntent("image/*", *uris)

/**
 * A null uri throws NullPointerException here, before any intent is built.
 */
fun Context.makePdfShareIntent(uri: Uri?) = makeShareIntent("application/pdf", uri!!)

fun Context.makeVideoShareIntent(vararg uris: Uri) = makeShareIntent("video/*", *uris)

fun Context.makeApplicationSettingsIntent() = Intent().apply {
    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    data = Uri.fromParts("package", packageName, null)
}

/**
 * ShareCompat turns one stream into ACTION_SEND with EXTRA_STREAM and two or more into
 * ACTION_SEND_MULTIPLE, so the image and video helpers work for single and multiple uris; with no
 * uris the intent carries only the type.
 */
private fun Context.makeShareIntent(type: String, vararg uris: Uri): Intent {
    return ShareCompat.IntentBuilder(this).setType(type).let { intentBuilder ->
        uris.forEach { uri ->
            intentBuilder.addStream(uri)
        }
        intentBuilder.intent
    }
}

fun Context.makeImageCropIntent(imageUri: Uri?): Intent {
    // The crop result goes to the temp image file from FileManager, exposed as a content uri
    // through the same provider authority.
    val imageUriOutput = FileProvider
            .getUriForFile(this, "com.zalrorex.liveboard.fileProvider", FileManager.getTempImageActionFile(this))
    return Intent().apply {
        action = "com.android.camera.action.CROP"
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Clip data carries the output uri so the read and write grant flags cover it too, not
        // only the input image uri.
        clipData = ClipData.newUri(contentResolver, "Output Image", imageUriOutput)
        setDataAndType(imageUri, "image/*")
        putExtra("crop", true)
        putExtra("scale", true)
        putExtra("return-data", true)
        putExtra("output", imageUriOutput)
    }
}

/**
 * Retargets the intent at clazz with its action, data, type and extras; flags, categories and clip
 * data are not carried over. setDataAndType is used because setting data or type alone clears the
 * other.
 */
fun Intent.copyData(packageContext: Context?, clazz: Class<*>?) = Intent(packageContext, clazz).also {
    it.action = action
    it.setDataAndType(data, type)
    extras?.let { extras ->
        it.putExtras(extras)
    }
}

/**
 * The static forms the Java screens and the older Kotlin ones call.
 */
object IntentUtils {
    /**
     * True when some activity on the device can handle the intent.
     */
    @JvmStatic
    fun ensureApplication(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    @JvmStatic
    fun copyIntentData(intent: Intent, packageContext: Context, clazz: Class<*>): Intent =
        intent.copyData(packageContext, clazz)

    /**
     * The camera app writes the photo to the given uri.
     */
    @JvmStatic
    fun createCameraIntent(context: Context, uri: Uri): Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        // The clip data and grant flags let the camera app write to uri when it is a content uri.
        putExtra(MediaStore.EXTRA_OUTPUT, uri)
        clipData = ClipData.newUri(context.contentResolver, "Output Image", uri)
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    }

    @JvmStatic
    fun createGalleryIntent(): Intent = makePickImageFromFilesIntent()

    @JvmStatic
    fun createPickLocalPdfIntent(): Intent = makePickLocalPdfIntent()

    @JvmStatic
    fun createShowVideoIntent(context: Context, videoUri: Uri?): Intent = makeShowVideoIntent(videoUri)

    @JvmStatic
    fun createVideoShareIntent(context: Context, videoUri: Uri): Intent = context.makeVideoShareIntent(videoUri)

    @JvmStatic
    fun createImageShareIntent(context: Context, uris: Array<Uri>): Intent = context.makeImageShareIntent(*uris)

    @JvmStatic
    fun createPdfShareIntent(context: Context, uri: Uri?): Intent = context.makePdfShareIntent(uri)

    @JvmStatic
    fun getApplicationSettingsIntent(context: Context): Intent = context.makeApplicationSettingsIntent()
}
