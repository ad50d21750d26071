/*
 * Runs one piece of background work around two main-thread hooks. execute launches on the main
 * dispatcher, calls onPreExecute, runs doInBackground on the IO dispatcher and waits for it, then
 * passes the result to onPostExecute back on main. Each execute call overwrites the stored job, so
 * cancel stops only the latest run, while cancelAll cancels the shared scope.
 */
package com.zalrorex.liveboard.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class CoroutineTask<Params, Result> {
    private lateinit var mJob: Job
    private val mUiScope by lazy { CoroutineScope(Dispatchers.Main) }

    protected open fun onPreExecute() {}

    protected open fun onPostExecute(result: Result?) {}

    protected abstract suspend fun doInBackground(vararg params: Params): Result

    fun execute(vararg params: Params) {
        mJob = mUiScope.launch {
            onPreExecute()
            // Awaiting here suspends the main coroutine without blocking the main thread until the
            // IO work finishes.
            val result = async(Dispatchers.IO) {
                doInBackground(*params)
            }.await()
            onPostExecute(result)
        }
    }

    val isCanceled: Boolean
        get() = !mJob.isActive

    fun cancel() {
        // The initialization check lets cancel be called before any execute.
        if (this::mJob.isInitialized && mJob.isActive) {
            mJob.cancel()
        }
    }

    fun cancelAll() {
        if (mUiScope.isActive) {
            // Cancelling the scope also cancels every job launched from it.
            mUiScope.cancel()
        }
    }
}
