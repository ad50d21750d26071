/*
 * Suspends the calling coroutine for five seconds, then returns.
 */
package com.zalrorex.liveboard.domain.manager

import kotlinx.coroutines.delay

internal class UploadBoardDelayJob {
    suspend operator fun invoke() {
        delay(5000)
    }
}
