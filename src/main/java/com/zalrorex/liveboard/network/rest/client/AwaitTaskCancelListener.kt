/*
 * Cancels the coroutine waiting on a Play Services task once that task is cancelled, so the await
 * ends.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.android.gms.tasks.OnCanceledListener
import com.zalrorex.liveboard.network.rest.Result
import kotlinx.coroutines.CancellableContinuation

internal class AwaitTaskCancelListener(
    private val continuation: CancellableContinuation<Result<Boolean, Exception>>
) : OnCanceledListener {
    override fun onCanceled() {
        continuation.cancel()
    }
}
