/*
 * Reacts to a job's state. For states 1 and 3, it passes the job's response to the executor's
 * attempt-failed listener, if one is set. For state 4, it removes the job from the executor.
 */
package com.zalrorex.liveboard.domain.manager

class SyncJobStateListener(
    private val executor: SessionManager.SyncExecutor
) : (SyncJob, Int) -> Unit {

    override fun invoke(job: SyncJob, state: Int) {
        if (state == 1 || state == 3) {
            executor.attemptFailedListener?.invoke(job.response)
        }
        else if (state == 4) {
            // finished jobs are dropped from the executor
            executor.jobs.remove(job)
        }
    }
}
