/*
 * Measures how long a board session stays in focus and reports it to analytics in chunks. A
 * chronometer set to a three-minute interval reports the time since the previous tick on each
 * tick. stopLogging reports the leftover time if it is at least 20 seconds. Each report fills the
 * shared BoardProperties object with duration, recording and call state, sends it through
 * MixpanelService and then zeroes the touch count. The first setSessionHasFocus(true) starts the
 * chronometer, and later calls pause and resume it.
 */
package com.zalrorex.liveboard.domain

import android.content.Context
import android.media.AudioManager

import com.zalrorex.liveboard.domain.data.CallProvider
import com.zalrorex.liveboard.persistence.models.analytic.BoardProperties
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.Chronometer

import java.util.concurrent.TimeUnit

class SessionSpendTimeLogger(
    val context: Context,
    var board: DrawingEntity,
    val accountId: String
) {
    companion object {
        private const val LOG_INTERVAL_TIME = 180000L// 3 minutes
        private const val MIN_LOG_TIME = 20000//20 seconds
        private const val STASH_HOLD = 10_000L// 10 seconds
    }

    val settings = SettingsPreferencesFactory.settings

    private var chronometer = Chronometer(LOG_INTERVAL_TIME, object : Chronometer.Listener {
        override fun onTick(elapsedTime: Long, elapsedTimeAfterLastTick: Long) {
            // Counts a used board only while the total elapsed time is under 190,000 ms. For
            // example, a tick at 180,000 passes, but one at 360,000 does not.
            if (STASH_HOLD + LOG_INTERVAL_TIME > elapsedTime) {
                settings.usedBoardCount++
            }
            sendBoardActivity(elapsedTimeAfterLastTick)
        }
    })

    var callProvider: CallProvider? = null
    var isCallStarted = false
    var isScreenRecordingStarted = false

    fun setSessionHasFocus(hasFocus: Boolean) {
        if (hasFocus) {
            // The started flag decides between resuming a paused run and starting the first one.
            if (chronometer.started) {
                chronometer.resume()
            } else {
                chronometer.start()
            }
        } else {
            chronometer.pause()
        }
    }

    fun stopLogging() {
        if (chronometer.started) {
            chronometer.cancel()
            // Shorter remainders are dropped: 15,000 ms left after the last tick sends nothing.
            if (chronometer.elapsedTimeAfterLastTick >= MIN_LOG_TIME) {
                sendBoardActivity(chronometer.elapsedTimeAfterLastTick)
            }
        }
    }

    private fun sendBoardActivity(
        elapsedTimeAfterLastTick: Long
    ) {
        // The value is in seconds: 180,000 ms converts to 180.
        val minutesSpendOnBoard =
            TimeUnit.SECONDS.convert(
                elapsedTimeAfterLastTick,
                TimeUnit.MILLISECONDS
            )

        // Only the LIVEKIT provider yields a name, and it is written to BoardProperties only while
        // a call is active.
        val callProviderStr = if (callProvider == CallProvider.LIVEKIT) "livekit" else null

        BoardProperties.apply {
            duration = minutesSpendOnBoard.toInt()
            isRecording = isScreenRecordingStarted
            inCall = isCallStarted

            if (callProviderStr != null && isCallStarted) {
                this.callProvider = callProviderStr
            }
        }.inExternalCall =
            if (isCallStarted) {
                false
            } else {
                try {
                    with(
                        context.getSystemService(
                            Context.AUDIO_SERVICE
                        ) as AudioManager
                    ) {
                        this.mode == AudioManager.MODE_IN_COMMUNICATION
                                || this.mode == AudioManager.MODE_IN_CALL
                    }
                } catch (e: Exception) {
                    false
                }

            }

        MixpanelService.setBoardActivityProperties()
        // Zeroed after sending, so the next report carries only touches made since this one.
        BoardProperties.touchesCount = 0
    }
}
