/*
 * Routes app logging to three sinks: Crashlytics breadcrumbs, an SLF4J logger backed by logback,
 * and logcat. setup should run first with the application context, since it sets the log directory
 * path and loads the logback configuration from the assets. The log overloads all funnel into
 * log(message, className), debug skips Crashlytics, and the Crashlytics setters attach user and
 * installer data to crash reports.
 */
package com.zalrorex.liveboard.util

import android.Manifest
import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import androidx.fragment.app.Fragment
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.core.joran.spi.JoranException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.util.permission.getPermissionsGrants
import java.io.IOException
import kotlin.reflect.KClass
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object LogUtils {
    // Constants
    private const val USER_NAME = "Name"
    private const val USER_EMAIL = "Email"
    private const val INSTALLER_PACKAGE_NAME = "InstallerPackageName"

    private var logger: Logger = LoggerFactory.getLogger("ROOT")
    /**
     * getInstance runs when the object is first used, so Firebase needs to be initialized by then.
     */
    private val crashlytics = FirebaseCrashlytics.getInstance()

    /**
     * Holds a fixed default until setup replaces it with the directory from FileManager.
     */
    var outputFileDirPath: String = "data/data/com.zalrorex.liveboard/files/logger"
        private set

    @JvmStatic
    fun setup(appContext: Context) {
        outputFileDirPath = FileManager.getLoggerOutputFileDir(appContext).absolutePath

        val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
        val assetManager: AssetManager = appContext.assets

        try {
            val jc = JoranConfigurator()
            jc.context = loggerContext
            // Reset drops the current configuration before the asset is applied, so an exception
            // after this point leaves logback with the reset context.
            loggerContext.reset()
            assetManager.open("logback.xml").use { inputStream -> jc.doConfigure(inputStream) }
        } catch (e: JoranException) {
            // do nothing
        } catch (e: IOException) {
            crashlytics.recordException(e)
        }
    }

    @JvmStatic
    fun setUserData(userId: String, name: String, email: String) {
        crashlytics.setUserId(userId)
        crashlytics.setCustomKey(USER_NAME, name)
        crashlytics.setCustomKey(USER_EMAIL, email)
    }

    @JvmStatic
    fun setInstallerPackageName(installerPackageName: String?) {
        // A null installer package name is recorded as side-loaded.
        crashlytics.setCustomKey(INSTALLER_PACKAGE_NAME, installerPackageName ?: "side-loaded")
    }

    @JvmStatic
    fun log(msg: String?, classType: Class<*>) {
        // A null msg becomes the text null; this form tags with the fully qualified class name,
        // the KClass form with the simple name.
        log(msg.toString(), classType.name)
    }

    @JvmStatic
    fun log(msg: String?, classType: KClass<*>) {
        // simpleName is null for anonymous classes, which then log under the tag null.
        log(msg.toString(), classType.simpleName.toString())
    }

    @JvmStatic
    fun log(message: String, className: String) {
        crashlytics.log("$className: $message")
        logger.info("{}: {}", className, message)
        Log.i(className, message)
    }

    /**
     * Logs under the caller's class name: LogUtils.log(this, "...").
     */
    @JvmStatic
    fun log(caller: Any, message: String) {
        log(message, caller::class)
    }

    /**
     * Logs under the receiver's class name, where LogUtils.log is imported: log("...").
     */
    @JvmName("logFromReceiver")
    fun Any.log(str: String) {
        log(str, this::class)
    }

    /**
     * Debug lines go to logback and logcat only, not to Crashlytics.
     */
    @JvmStatic
    fun debug(caller: Any, message: String) {
        val className = caller::class.simpleName.toString()
        // Whether this line reaches the logback output depends on the level set in the loaded
        // configuration.
        logger.debug("{}: {}", className, message)
        Log.d(className, message)
    }

    @JvmStatic
    fun logVideoCallNeededPermissions(fragment: Fragment) {
        val grants = fragment.getPermissionsGrants(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        log(fragment, grants)
    }

    @JvmStatic
    fun logException(exception: RuntimeException) {
        logger.error("Exception!!!", exception)
        crashlytics.recordException(exception)
    }

    @JvmStatic
    fun logException(throwable: Throwable) {
        logger.error("Exception!!!", throwable)
        crashlytics.recordException(throwable)
    }
}
