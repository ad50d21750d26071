package com.zalrorex.liveboard.domain.manager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Function which executes a single retry attempt.
 *
 * This function runs the provided suspending task and evaluates its result.
 * If the task fails (returns `false`) and the retry limit has not been reached,
 * the retry policy is updated and the coroutine suspends before the next attempt.
 *
 * @param policy Retry configuration (current retry count, max retries, delay)
 * @param task Suspending operation to retry
 */

internal suspend fun CoroutineScope.startRetry(policy: BillingManager.RetryPolicy, task: suspend CoroutineScope.() -> Boolean) {
    val done = task()
    // Waiting stops once retry equals maxRetryCount. The task's result is not passed back to the
    // caller.
    if (!done && policy.retry != policy.maxRetryCount) {
        // The delay grows before the wait, so a 500 ms start waits 2000 ms, then 8000 ms.
        policy.delay *= 4
        policy.retry++
        delay(policy.delay)
    }
}
