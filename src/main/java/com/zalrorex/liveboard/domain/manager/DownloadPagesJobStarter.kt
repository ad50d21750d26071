/*
 * Marks a pages-download job started, then launches its body on the IO dispatcher in the caller's
 * scope and returns that Job so the caller can cancel or join it.
 */
package com.zalrorex.liveboard.domain.manager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DownloadPagesJobStarter(
    val manager: SessionManager,
    val boardId: Long,
    val sessionId: String,
    val firebaseDbUrl: String
) : (CoroutineScope, SyncJob) -> Job {

    override fun invoke(scope: CoroutineScope, job: SyncJob): Job {
        // 2: job started
        job.state = 2
        return scope.launch(Dispatchers.IO) {
            DownloadPagesJobBody(manager, boardId, sessionId, firebaseDbUrl, job).run()
        }
    }
}
