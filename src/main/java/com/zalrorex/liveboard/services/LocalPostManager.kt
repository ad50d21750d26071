/*
 * Keeps one shared task executor for the whole process, created lazily from the application
 * context, and lets callers observe its tasks either tied to a lifecycle or with no lifecycle at
 * all. observeForever wraps the observer in an owner whose lifecycle always reports RESUMED and
 * then registers it through addObserver, so such an observer stays attached until removeObserver
 * is called with the same instance. The observer methods are marked to run on the main thread.
 */
package com.zalrorex.liveboard.services

import android.app.Application
import android.content.Context
import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.domain.TaskExecutor
import kotlinx.coroutines.cancel

class LocalPostManager(application: Application) : TaskExecutor<LocalPostManager.Task>(application) {
    companion object {
        private var instance: LocalPostManager? = null
        /**
         * The second null check inside the lock stops a thread that waited on the lock from
         * building a second instance.
         */
        fun getInstance(context: Context) = instance ?: synchronized(this) {
            // The application context is stored, not the caller's context.
            instance ?: LocalPostManager(context.applicationContext as Application)
                .also { instance = it }
        }

        const val TASK_ID_DOWNLOAD_RECORDING_FILE = 1
        const val TASK_JS_PREPARATION = 2
        const val TASK_PDF_BOARD_CREATED = 4
        const val TASK_PDF_BOARD_DELETED = 5
        const val TASK_GRAPH_TO_IMAGE_SERVICE_PREPARATION = 6
    }

    /**
     * Every task carries the same flag value that addObserver passes when registering.
     */
    open class Task(taskId: Int) : TaskExecutor.Task(task = taskId, taskFlag = 0b11111111)

    /**
     * Cancels the executor's work when it is cleared.
     */
    override fun onClear() {
        cancel()
    }

    @MainThread
    fun addObserver(owner: LifecycleOwner, observer: Observer<Task>) {
        super.addObserver(owner, observer, taskFlag = 0b11111111)
    }

    @MainThread
    fun observeForever(observer: Observer<Task>) {
        // Observers are compared by identity, so registering the same instance twice is ignored.
        for (taskListener in taskListeners) {
            if (taskListener.observer === observer) return
        }
        // Owner whose lifecycle is always resumed, so the observer stays active until removed explicitly
        val alwaysOn: LifecycleOwner = object : LifecycleOwner {
            override val lifecycle: Lifecycle
                get() = object : Lifecycle() {
                    override fun addObserver(observer: LifecycleObserver) {}
                    override fun removeObserver(observer: LifecycleObserver) {}
                    override val currentState: State
                        get() = State.RESUMED
                }
        }

        addObserver(alwaysOn, observer)
    }

    @MainThread
    fun removeObserver(observer: Observer<Task>) {
        // Only the first matching listener is removed, and the loop returns right after removeAt,
        // so the index shift is never seen.
        for (i in taskListeners.indices) {
            if (taskListeners[i].observer === observer) {
                // The listener is detached from its lifecycle before it leaves the list; for an
                // observeForever owner this call does nothing.
                taskListeners[i].lifecycle.removeObserver(taskListeners[i])
                taskListeners.removeAt(i)
                return
            }
        }
    }
}
