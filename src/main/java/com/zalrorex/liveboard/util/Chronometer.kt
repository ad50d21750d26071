/*
 * Sends periodic callbacks on the main thread, timed with SystemClock.elapsedRealtime so that
 * paused spans are left out of the elapsed time. start queues a Handler message that re-queues
 * itself on each tick and reports both the total elapsed time and the time since the previous
 * tick. pause removes the pending message; resume moves the start and last-tick times forward by
 * the paused span and schedules what was left of the interrupted interval. cancel is final: no
 * flag is ever reset, so every later call returns false.
 */
package com.zalrorex.liveboard.util

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock

/**
 * tikInterval is the delay in milliseconds between ticks.
 */
class Chronometer(private val tikInterval: Long, private val listener: Listener) {

    interface Listener {
        fun onTick(elapsedTime: Long, elapsedTimeAfterLastTick: Long)
    }

    companion object {
        private const val MSG = 1
    }

    private var pauseTime: Long = 0
    private var previousTickTime: Long = 0

    private var startTime: Long = 0
    var paused = false
        private set

    var started = false
        private set

    private var cancelled = false

    private val handler: Handler = @SuppressLint("HandlerLeak")
    /**
     * The main looper makes onTick run on the main thread, whichever thread called start.
     */
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // This guard drops a message that was already being delivered when pause or cancel
            // ran.
            if (!cancelled && !paused) {
                val nowTime = SystemClock.elapsedRealtime()
                listener.onTick(nowTime - startTime, nowTime - previousTickTime)
                sendMessageDelayed(
                    obtainMessage(MSG),
                    tikInterval
                )
                // previousTickTime is updated after onTick, so the listener receives the gap since
                // the earlier tick.
                previousTickTime = nowTime
            }
        }
    }

    fun start(): Boolean {
        return if (!cancelled && !paused) {
            started = true
            startTime = SystemClock.elapsedRealtime()
            previousTickTime = startTime
            // The first tick arrives one full interval after start.
            handler.sendMessageDelayed(
                handler.obtainMessage(MSG),
                tikInterval
            )
            true
        } else false
    }

    fun pause(): Boolean {
        return if (started && !cancelled && !paused) {
            paused = true
            pauseTime = SystemClock.elapsedRealtime()
            handler.removeMessages(MSG)
            true
        } else false
    }

    fun resume(): Boolean {
        return if (started && !cancelled && paused) {
            paused = false
            val nowTime = SystemClock.elapsedRealtime()
            // Example: a 1000 ms interval, last tick at 5000, paused at 5300 and resumed at 8000
            // gives previousTickTime 7700 and a next delay of 1000 - 300 = 700.
            startTime += nowTime - pauseTime
            previousTickTime += nowTime - pauseTime
            val msg = tikInterval - (nowTime - previousTickTime)
            handler.sendMessageDelayed(
                handler.obtainMessage(MSG),
                msg
            )
            true
        } else false
    }

    fun cancel(): Boolean {
        return if (started && !cancelled) {
            cancelled = true
            handler.removeMessages(MSG)
            true
        } else false
    }

    val elapsedTimeAfterLastTick: Long
        get() {
            // While paused the value stays fixed at the gap between the last tick and the pause.
            val nowTime = if (paused) pauseTime else SystemClock.elapsedRealtime()
            return nowTime - previousTickTime
        }
}
