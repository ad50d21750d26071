/*
 * Marks an initial-data upload job started, then launches its body on the IO dispatcher with the
 * launched coroutine as its scope and returns that Job.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.network.firebase.FirebaseClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// --- Initial Data Upload ---
class UploadInitialDataJobStarter(
    val manager: SessionManager,
    val boardId: Long,
    val serverId: String,
    val client: FirebaseClient
) : (CoroutineScope, SyncJob) -> Job {

    override fun invoke(scope: CoroutineScope, job: SyncJob): Job {
        // 2: job started
        job.state = 2
        // State 2 is already set when this coroutine begins.
        return scope.launch(Dispatchers.IO) {
            UploadInitialDataJobBody(job, manager, boardId, serverId, client).run(this)
        }
    }

}
