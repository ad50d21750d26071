/*
 * Runs one-time preference migrations after an upgrade on the IntentService worker thread and
 * reports progress through LiveData. start launches the service, and onStartCommand marks
 * STARTING. onHandleIntent then posts STARTED, runs each removal whose threshold is above the
 * stored version code, stores the new code and posts FINISHED. Progress goes through a Handler so
 * the LiveData is set on the main looper, and bound clients reach the instance through
 * LocaleBinder to observe it.
 */
package com.zalrorex.liveboard.util

import android.annotation.SuppressLint
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory

@SuppressLint("ApplySharedPref")
class UpdateDataService : IntentService(WORKER_THREAD_NAME) {

    companion object {
        const val PROGRESS_STATUS_NONE = 0
        const val PROGRESS_STATUS_STARTING = 1
        const val PROGRESS_STATUS_STARTED = 2
        const val PROGRESS_STATUS_FINISHED = 3
        private const val WORKER_THREAD_NAME = "UpdateDataThread"
        /**
         * Migration thresholds: a removal runs only when the stored version code is below its
         * value.
         */
        private const val VERSION_REMOVE_IS_EXTERNAL = 5148
        private const val VERSION_REMOVE_ZOOM = 5158
        private const val VERSION_REMOVE_QUIZ_TOUR = 5222
        fun start(context: Context) {
            context.startService(Intent(context, UpdateDataService::class.java))
        }
    }

    var mProgressStatusLiveData = MutableLiveData<Int>()
    /**
     * The handler is built on the main thread, where the service is created, so setting the value
     * here is allowed. The worker thread could not set it directly; other message codes are left
     * unhandled.
     */
    private val mHandler = Handler(Handler.Callback {
        when (it.what) {
            PROGRESS_STATUS_STARTING, PROGRESS_STATUS_STARTED, PROGRESS_STATUS_FINISHED -> {
                mProgressStatusLiveData.value = it.what
                return@Callback true
            }
        }
        return@Callback false
    })

    init {
        mProgressStatusLiveData.value = PROGRESS_STATUS_NONE
    }

    /**
     * A getter, so the preferences are looked up when a migration runs, after the service is
     * attached to its context.
     */
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(this)

    internal fun removeIsExternalFromAccount() {
        // commit = true writes synchronously on the worker thread, so the keys are gone before the
        // next migration step runs.
        preferences.edit(commit = true) {
            remove("IS_EXTERNAL", "FEEDBACK", "NEED_TO_RESEND_FEEDBACK")
        }
    }

    internal fun removeQuizTourFromAccount() {
        preferences.edit(commit = true) {
            remove("QUIZ_TOUR")
        }
    }

    internal fun removeZoomPropertiesFromAccount() {
        preferences.edit(commit = true) {
            remove("ZOOM_TOUR", "SHOULD_SHOW_ZOOM_NEW_LABEL")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on the main thread for each start request, before the intent is queued for the
        // worker.
        mProgressStatusLiveData.value = PROGRESS_STATUS_STARTING
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder = LocaleBinder()

    override fun onHandleIntent(intent: Intent?) {
        // With no intent nothing is migrated or posted, and the status stays at STARTING.
        if (intent == null) {
            return
        }
        val settings = SettingsPreferencesFactory.settings
        val prevVersion = settings.versionCode
        val startMessage = mHandler.obtainMessage()
        startMessage.what = PROGRESS_STATUS_STARTED
        startMessage.sendToTarget()

        // The checks are independent, so a stored code of 5150 skips this one but runs both the
        // zoom and quiz removals.
        if (prevVersion < VERSION_REMOVE_IS_EXTERNAL) {
            runMigrationWithLogging("Trying to remove isExternal property from account data", ::removeIsExternalFromAccount)
        }

        if (prevVersion < VERSION_REMOVE_ZOOM) {
            runMigrationWithLogging("Trying to remove zoom properties from account data", ::removeZoomPropertiesFromAccount)
        }

        if (prevVersion < VERSION_REMOVE_QUIZ_TOUR) {
            runMigrationWithLogging("Trying to remove quiz tour from account data", ::removeQuizTourFromAccount)
        }

        // 5253 is above every threshold, so later starts run no migrations.
        val currentVersionCode = 5253
        settings.versionCode = currentVersionCode

        val endMessage = mHandler.obtainMessage()
        endMessage.what = PROGRESS_STATUS_FINISHED
        endMessage.sendToTarget()
        LogUtils.log(
            this,
            "Upgrade drawings completed newVersion = $currentVersionCode"
        )

        stopSelf()
    }

    inner class LocaleBinder : Binder() {
        fun getService() = this@UpdateDataService
    }

    /**
     * If functionToRun throws, the completion line is not logged and the exception leaves
     * onHandleIntent before the version code is saved.
     */
    private fun runMigrationWithLogging(startMessage: String, functionToRun: () -> Unit) {
        LogUtils.log(this, startMessage)
        functionToRun()
        LogUtils.log(this, "Completed successfully")
    }

    /**
     * Lets one call drop several keys inside the same edit batch.
     */
    private fun SharedPreferences.Editor.remove(vararg keys: String) {
        for (key in keys) {
            remove(key)
        }
    }
}
