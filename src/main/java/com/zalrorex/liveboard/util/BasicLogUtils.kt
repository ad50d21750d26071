/*
 * Sends log messages both to Crashlytics as breadcrumbs and to Logcat, and records exceptions in
 * Crashlytics. isDebug is true until init sets it. While it is true, logException rethrows through
 * throwExceptionIfNeeded before reaching recordException, so exceptions are thrown rather than
 * recorded.
 */
package com.zalrorex.liveboard.util

import android.util.Log
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.crashlytics.FirebaseCrashlytics
import dev.gitlive.firebase.crashlytics.crashlytics
import kotlin.reflect.KClass

object BasicLogUtils {

    private val crashlytics: FirebaseCrashlytics = Firebase.crashlytics
    /**
     * Internal so the throwExceptionIfNeeded extension can read it.
     */
    internal var isDebug = true

    fun init(isDebug: Boolean) {
        this.isDebug = isDebug
    }

    fun log(message: String, kClass: KClass<*>) {
        // qualifiedName is null for local or anonymous classes, and toString then turns it into
        // the text "null".
        log(message, kClass.qualifiedName.toString())
    }

    fun log(message: String, className: String) {
        crashlytics.log("$className: $message")
        logInfo(className, message)
    }

    fun logException(throwable: Throwable) {
        throwExceptionIfNeeded(throwable)
        crashlytics.recordException(throwable)
    }

    fun logException(exception: RuntimeException) {
        throwExceptionIfNeeded(exception)
        crashlytics.recordException(exception)
    }

    fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun logError(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
