/*
 * Supplies the run function for the join-call SyncJob: it sets the job's state, launches the join
 * attempts on Dispatchers.IO in the given scope, and returns that Job.
 */
package com.zalrorex.liveboard.domain.manager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SessionManagerSyncExecutorGetCallJoinBoardJobRun1(
  private val manager: SessionManager,
  private val sessionId: String
) : (CoroutineScope, SyncJob) -> Job {
  public override operator fun invoke(coroutineScope: CoroutineScope, job: SyncJob): Job {
    // The state is set before the launch, so it already holds 2 by the time the returned Job
    // exists.
    job.state = 2
    return coroutineScope.launch(Dispatchers.IO) {
      SessionManagerSyncExecutorGetCallJoinBoardJobRun11(job, manager, sessionId).invoke(this)
    }
  }
}
