/*
 * Marks a board-upload job started, then launches its body on the IO dispatcher, passes the
 * launched coroutine's own scope to it and returns that Job.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// --- Board Upload ---
class UploadBoardJobStarter(
    val manager: SessionManager,
    val board: DrawingEntity
) : (CoroutineScope, SyncJob) -> Job {

    override fun invoke(scope: CoroutineScope, job: SyncJob): Job {
        // 2: job started
        job.state = 2
        return scope.launch(Dispatchers.IO) {
            UploadBoardJobBody(job, manager, board).run(this)
        }
    }

}
