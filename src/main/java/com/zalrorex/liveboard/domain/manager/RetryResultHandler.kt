/*
 * Clears both executor listeners, then resumes the waiting coroutine with the given response;
 * clearing them first keeps later callbacks from resuming it again.
 */
package com.zalrorex.liveboard.domain.manager

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class RetryResultHandler(
    private val executor: SessionManager.SyncExecutor,
    private val continuation: Continuation<UiResponse<*>>
) : (UiResponse<*>) -> Unit {

    override fun invoke(response: UiResponse<*>) {
        executor.attemptFailedListener = null
        executor.finishListener = null
        continuation.resume(response)
    }

}
