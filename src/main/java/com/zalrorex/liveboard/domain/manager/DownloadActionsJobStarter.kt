/*
 * Starts a download-actions job: it marks the job started, then runs the job's body on the IO
 * dispatcher in the given scope and returns the launched coroutine's Job.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.network.firebase.FirebaseClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// --- Downloads ---
class DownloadActionsJobStarter(
    val manager: SessionManager,
    val boardId: Long,
    val sessionId: String,
    val firebaseClient: FirebaseClient
) : (CoroutineScope, SyncJob) -> Job {

    override fun invoke(scope: CoroutineScope, job: SyncJob): Job {
        // 2: job started
        job.state = 2
        // State 2 is set before the launch, so the job reads as started even before the coroutine
        // runs.
        return scope.launch(Dispatchers.IO) {
            DownloadActionsJobBody(manager, boardId, sessionId, firebaseClient, job).run()
        }
    }

}
