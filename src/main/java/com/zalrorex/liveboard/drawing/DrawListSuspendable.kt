package com.zalrorex.liveboard.drawing

import android.app.Application
import com.zalrorex.liveboard.actions.Action
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class DrawListSuspendable(
    application: Application
) : DrawList(
    application
) {

    private val resetWaitingContinuations = mutableListOf<Continuation<Boolean>>()

    /**
     * Resumes with true at once unless state is 1. Otherwise the caller waits until onJSPrepared
     * or onPrepareJSFailed runs.
     */
    suspend fun resetListAwait(uploadedActions: List<Action>, notUploadedActions: List<Action>): Boolean =
        suspendCancellableCoroutine { continuation ->
            resetList(uploadedActions, notUploadedActions)

            /*
             * In case that jsState is preparing, the actual reset will be performed after js preparation
             * Store the current continuation in a list, to deal with the acknowledgement
             * once reset has been done
             */
            if (latexToSVGService.state == 1) {
                resetWaitingContinuations.add(continuation)
            } else {
                continuation.resume(true)
            }
        }

    override fun onJSPrepared() {
        super.onJSPrepared()
        resetWaitingContinuations.forEach {
            it.resume(true)
        }
        // Clearing after resuming ensures each continuation is resumed only once, since a second
        // resume throws.
        resetWaitingContinuations.clear()
    }

    override fun onPrepareJSFailed() {
        super.onPrepareJSFailed()
        // Also resumes with true, so callers cannot tell a failed preparation from a successful
        // one.
        resetWaitingContinuations.forEach {
            it.resume(true)
        }
        resetWaitingContinuations.clear()
    }
}
