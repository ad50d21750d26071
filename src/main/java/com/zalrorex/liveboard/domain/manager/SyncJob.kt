package com.zalrorex.liveboard.domain.manager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * <p>
 *  Manage the sync process lifecycle and the cases without network: while the service can't send requests to the server
 *  the process waits until the network is available, and a failed process can be delayed and retried later
 *  </p>
 */

class SyncJob(private val rerun: (CoroutineScope, SyncJob) -> Job){

    companion object{
        /**
         * No job created
         */
        const val INITIALIZED = 0

        /**
         * There is no internet, we must wait until internet is available
         */
        const val WAITING_FOR_INTERNET = 1

        /**
         * The job is in progress
         */
        const val PROCESSING = 2

        /**
         * There is some issue in running job(unknown error, backend error, etc...)
         *              , we delay the job
         */
        const val DELAYED = 3

        /**
         * The job has been finished
         */
        const val FINISHED = 4

        /**
         * A failed attempt is delayed until its retry, as set by setRetryDelayed
         */
        const val STATE_RETRY = DELAYED

        /**
         * The job's work has succeeded; no job body reports it, the sync flow finishes the executor
         */
        const val STATE_SUCCESS = 5
    }

    var onStateChanged: ((job: SyncJob, state:Int) -> Unit)? = null

    // start() and resume() change the state without notifying onStateChanged
    private var currentState: Int = INITIALIZED

    var state: Int
        get() = currentState
        set(value){
            currentState = value
            // Listeners hear every assignment, even when the value is unchanged.
            onStateChanged?.invoke(this, value)
        }

    private var delayJob: Job? = null

    private var job: Job? = null

    var response: UiResponse<*>? = null

    /**
     * Stores the pending retry and its last response, then notifies listeners of DELAYED; resume()
     * cancels this delay job.
     */
    fun setRetryDelayed(delayJob:Job, response: UiResponse<*>){
        this.delayJob = delayJob
        this.response = response
        state = DELAYED
    }

    fun start(scope: CoroutineScope):Boolean{
        // Only an INITIALIZED job launches rerun, so repeated start calls never run it twice.
        if (currentState == INITIALIZED){
            currentState = PROCESSING
            job = rerun(scope, this)
            return true
        }
        return false
    }

    fun resume():Boolean{
        if (currentState == DELAYED) {
            currentState = PROCESSING
            delayJob?.cancel()
            return true
        }
        return false
    }

    suspend fun await(scope: CoroutineScope): UiResponse<*>{
        if (currentState == INITIALIZED){
            start(scope)
        }
        // job is set only by start(), and response must be set before job completes, or these
        // throw.
        job!!.join()
        return response!!
    }

}
