/*
 * Resumes a suspended coroutine when a Play Services task completes, turning its outcome into
 * Success(true) or a Failure carrying the task's exception.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.Success
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AwaitTaskListener<TResult>(
    private val continuation: CancellableContinuation<Result<Boolean, Exception>>,
    private val task: Task<Void>
) : OnCompleteListener<Void> {
    override fun onComplete(it: Task<Void>) {
        if (task.isSuccessful) {
            continuation.resume(Success(true))
        } else {
            // A failed task can report a null exception, so a generic Exception is built to keep
            // Failure non-null.
            val exception = task.exception ?: Exception("Unknown exception")
            continuation.resume(Failure(exception))
        }
    }
}
