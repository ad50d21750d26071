/*
 * Creates an Android notification channel and builds the app's notifications: generic messages
 * with a tap action, upload progress with a cancel button, and screen-recording status with
 * pause/resume and stop buttons. The constructor registers only the channel that matches
 * channelId, and only on API 26 and above; unknown ids fall back to the primary channel. Builder
 * methods return a Notification or a NotificationCompat.Builder, and notify and remove post or
 * clear them through one lazily fetched NotificationManager. Action buttons are service
 * PendingIntents aimed at UploadRecordingService or RecorderService, told apart by their intent
 * action.
 */
package com.zalrorex.liveboard.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.pages.activities.BoardActivity
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.services.RecorderService
import com.zalrorex.liveboard.services.UploadRecordingService

class NotificationHelper(private val mApplication: Application, channelId: String) {
    /**
     * Cached by getManager and stays null until the first lookup.
     */
    private var manager : NotificationManager? = null

    private val colorPrimary: Int = mApplication.getColor(R.color.green_500)

    init {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id, so nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = when (channelId) {
                CALL_CHANNEL_ID -> {
                    NotificationChannel(
                        CALL_CHANNEL_ID, CALL_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW
                    ).apply {
                        lightColor = ContextCompat.getColor(mApplication, R.color.colorAccent)
                        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    }
                }
                UPLOAD_CHANNEL_ID -> {
                    NotificationChannel(
                        UPLOAD_CHANNEL_ID, UPLOAD_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW
                    ).apply {
                        lightColor = ContextCompat.getColor(mApplication, R.color.colorAccent)
                        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    }
                }
                else -> {
                    NotificationChannel(
                        PRIMARY_CHANNEL_ID, PRIMARY_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT
                    ).apply {
                        lightColor = ContextCompat.getColor(mApplication, R.color.colorAccent)
                        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    }
                }
            }
            // Re-creating an existing channel id does not add a second channel, so building a new
            // helper for each message only registers the same channel again.
            getManager()!!.createNotificationChannel(channel)
        }
    }

    /**
     * Fetches the system NotificationManager once and reuses it; callers force-unwrap the result.
     */
    private fun getManager(): NotificationManager? {
        if (manager == null) {
            manager =
    mApplication.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return manager
    }

    /**
     * Returns an unbuilt builder on the primary channel, which the public notify overload builds.
     * Tapping fires contentIntent and dismisses the notification.
     */
    fun getNotification(title: String?, body: String?, contentIntent: PendingIntent?): NotificationCompat.Builder {
        return NotificationCompat.Builder(mApplication, PRIMARY_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_launcher)
            .setColor(colorPrimary)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
    }

    fun getUploadRecordingNotification(context: Context, uploaded: Int, from: Int, uploadCount: Int, canceled: Boolean): Notification {
        val mainIntent = Intent(context, MainActivity::class.java)
            .apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

        // Tapping brings up MainActivity; SINGLE_TOP reuses the instance if it is already on top.
        val contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE)

        // While canceling, the title says so; otherwise uploadCount both picks the plural form and
        // fills the formatted argument.
        val title = if (canceled) {
            context.resources.getString(R.string.canceling)
        } else {
            context.resources.getQuantityString(R.plurals.upload_recording_notification_title, uploadCount, uploadCount)
        }

        val intent = Intent(context, UploadRecordingService::class.java).apply {
            action = "action.cancel_uploads"
        }

        val cancelPendingIntent = buildPendingIntent(context, intent)

        val cancelAction = NotificationCompat.Action(null, context.resources.getString(R.string.cancel), cancelPendingIntent)

        // setProgress takes max = from and progress = uploaded: with uploaded 3 and from 10 the
        // bar shows 3 of 10, and when both are 0 the bar is indeterminate. Auto-cancel is off, so
        // a tap does not remove the ongoing progress.
        val builder = NotificationCompat.Builder(context, CALL_CHANNEL_ID)
            .setContentTitle(title)
            .setSmallIcon(R.drawable.ic_launcher)
            .setAutoCancel(false)
            .setColor(colorPrimary)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setContentIntent(contentIntent)
            .setProgress(from, uploaded, uploaded == 0 && from == 0)

        // Once canceled is true the cancel action is left off, so only an active upload offers it.
        if (!canceled) {
            builder.addAction(cancelAction)
        }

        return builder.build()
    }

    fun getScreenRecordingNotification(context: Context, recordingState: Int, drawingId: Long): Notification {
        // The tap intent reopens the drawing with this drawingId in BoardActivity, marked as
        // opened from a system notification.
        val contentIntent = PendingIntent.getActivity(
            context, 0,
            BoardActivity.makeIntent(context, drawingId, BoardOpenType.JoinBoardTypes.SystemNotification)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE
        )

        // Recording states: 4 = paused, 5 = stopping
        val title = mApplication.getString(
            when (recordingState) {
                4 -> R.string.paused
                5 -> R.string.stopping
                else -> R.string.recording
            }
        )

        val builder = NotificationCompat.Builder(context, CALL_CHANNEL_ID)
            .setContentTitle(title)
            .setSmallIcon(R.drawable.ic_screen_recorder)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(contentIntent)

        // A stopping recording gets no buttons, so neither pause nor stop can be sent while it
        // winds down.
        if (recordingState == 5) {
            return builder.build()
        }

        val recorderServiceClass = ComponentName(context, RecorderService::class.java)

        // One action string serves both pause and resume; only the icon and label change with
        // state 4.
        val pausePendingIntent = buildPendingIntent(context, ACTION_PAUSE_RESUME_RECORDING, recorderServiceClass)
        builder.addAction(
            NotificationCompat.Action(
                if (recordingState == 4) R.drawable.ic_play else R.drawable.ic_pause,
                context.getString(if (recordingState == 4) R.string.resume else R.string.pause),
                pausePendingIntent
            )
        )

        // The stop icon is tinted red through IconCompat, unlike the pause/resume icon, which is a
        // plain resource id.
        val stopPendingIntent = buildPendingIntent(context, ACTION_STOP_RECORDING, recorderServiceClass)
        val stopIcon = IconCompat.createWithResource(context, R.drawable.ic_stop).apply {
            setTint(context.getColor(R.color.red_500))
        }
        builder.addAction(
            NotificationCompat.Action(
                stopIcon,
                context.getString(R.string.stop),
                stopPendingIntent
            )
        )

        return builder.build()
    }

    /**
     * Builds the builder and posts it; posting again with the same id replaces the notification
     * already shown.
     */
    fun notify(id: Int, notification: NotificationCompat.Builder) {
        notify(id, notification.build())
    }

    private fun notify(id: Int, notification: Notification) {
        getManager()!!.notify(id, notification)
    }

    fun remove(id: Int) {
        getManager()!!.cancel(id)
    }

    private fun buildPendingIntent(context: Context, action: String, serviceName: ComponentName): PendingIntent {
        val intent = Intent(action).apply {
            component = serviceName
        }
        return buildPendingIntent(context, intent)
    }

    /**
     * Every service PendingIntent uses request code 0, so two of them stay distinct only because
     * their action or component differs; intents that compare equal share one PendingIntent.
     */
    private fun buildPendingIntent(context: Context, intent: Intent): PendingIntent {
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        const val PRIMARY_CHANNEL_ID = "default"
        const val PRIMARY_CHANNEL_NAME = "Primary Channel"
        const val CALL_CHANNEL_ID = "liveboard.call_channel"
        const val CALL_CHANNEL_NAME = "Call channel"

        const val UPLOAD_CHANNEL_ID = "liveboard.upload_chanel"
        const val UPLOAD_CHANNEL_NAME = "Upload Channel"

        const val ACTION_PAUSE_RESUME_RECORDING = "liveboard.action.pause/resume_recording"
        const val ACTION_STOP_RECORDING = "liveboard.action.stop_recording"
    }
}
