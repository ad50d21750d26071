/*
 * Clears both executor listeners, then resumes a waiting coroutine with the response, or with a
 * connection-failed Failure when the response is null, so that no later callback resumes it a
 * second time.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class RetryFallbackHandler(
    private val executor: SessionManager.SyncExecutor,
    private val continuation: Continuation<UiResponse<*>>
) : (UiResponse<*>?) -> Unit {

    override fun invoke(response: UiResponse<*>?) {
        executor.attemptFailedListener = null
        executor.finishListener = null
        continuation.resume(response ?: UiResponse.Failure(R.string.error_connection_failed))
    }

}
