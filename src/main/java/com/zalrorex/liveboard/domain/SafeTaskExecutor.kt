/*
 * Wraps the parent's postStart and postEnd in a lock on the tasks collection, so the two hooks do
 * not run at the same time for one executor.
 */
package com.zalrorex.liveboard.domain

import android.app.Application

abstract class SafeTaskExecutor<T : TaskExecutor.Task>(
    application: Application
) : TaskExecutor<T>(application) {

    override fun postStart(task: T) {
        synchronized(tasks) {
            super.postStart(task)
        }
    }

    override fun postEnd(task: T) {
        synchronized(tasks) {
            super.postEnd(task)
        }
    }
}
