/*
 * Runs inside the IO coroutine launched for the join job. It passes the job itself to
 * drawingManager's join attempts, then stores the result and updates the job's state.
 */
package com.zalrorex.liveboard.domain.manager

import kotlinx.coroutines.CoroutineScope

internal class SessionManagerSyncExecutorGetCallJoinBoardJobRun11(
  private val job: SyncJob,
  private val manager: SessionManager,
  private val sessionId: String
) : suspend (CoroutineScope) -> Unit {
  public override suspend fun invoke(coroutineScope: CoroutineScope): Unit {
    val callJoinBoardResponse = this.manager.drawingManager.startCallJoinBoardAttempts(this.sessionId, coroutineScope, job)
    // The response is written before the state changes to 4, so code that waits for state 4 finds
    // the response already set.
    job.response = callJoinBoardResponse
    job.state = 4
  }
}
