/*
 * Runs work as coroutines on the main dispatcher, keeps a list of the tasks in flight, and
 * notifies lifecycle-bound listeners when each task starts and ends. startTask calls postStart,
 * which adds the task and posts it. It then runs the block and calls postEnd, which records the
 * outcome, removes the task and posts it again. post walks the listeners in registration order and
 * stops once one of them sets handled. Each listener filters tasks by a flag bitmask and queues
 * deliveries until its lifecycle reaches STARTED. A newly added observer is sent the tasks still
 * running.
 */
package com.zalrorex.liveboard.domain

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.annotation.IntDef
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import com.zalrorex.liveboard.domain.manager.UiResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Generic class that handles [TaskExecutor.Task]
 */
abstract class TaskExecutor<T : TaskExecutor.Task> protected constructor(
    protected val application: Application
) : CoroutineScope by CoroutineScope(Dispatchers.Main) {

    /**
     * Current tasks
     */
    protected val tasks = ArrayList<T>()

    /**
     * Tasks listeners
     */
    protected val taskListeners = ArrayList<TaskListener>()

    companion object {
        // ALL sets the low eight bits, so it matches any single flag below; for example GROUPS (4)
        // and ALL (255) gives 4, which is nonzero, so the task is delivered.
        const val TASK_FLAG_ALL       = 0b1111_1111
        const val TASK_FLAG_BOARDS    = 0b0000_0001
        const val TASK_FLAG_CONTACTS  = 0b0000_0010
        const val TASK_FLAG_GROUPS    = 0b0000_0100
        const val TASK_FLAG_API       = 0b0000_1000
        const val TASK_FLAG_ACCOUNT   = 0b0001_0000
        const val TASK_FLAG_RECORDING = 0b0010_0000
    }

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        flag = true,
        value = [
            TASK_FLAG_ALL,
            TASK_FLAG_BOARDS,
            TASK_FLAG_API,
            TASK_FLAG_CONTACTS,
            TASK_FLAG_GROUPS,
            TASK_FLAG_ACCOUNT,
            TASK_FLAG_RECORDING
        ]
    )
    protected annotation class TaskFlag

    /**
     * Registration is keyed on the identity of the lifecycle and the observer, so a repeated call
     * with the same pair adds nothing and replays nothing.
     */
    fun addObserver(lifecycleOwner: LifecycleOwner, observer: Observer<T>, @TaskFlag taskFlag: Int) {
        for (taskListener in taskListeners) {
            if (taskListener.lifecycle === lifecycleOwner.lifecycle && taskListener.observer === observer) {
                // Already exists
                return
            }
        }
        val taskListener = TaskListener(lifecycleOwner.lifecycle, observer, taskFlag)
        taskListeners.add(taskListener)

        // The replay runs on a later main-looper turn, so it delivers the tasks present at that
        // moment, not at registration.
        if (!tasks.isEmpty()) {
            // Post all running tasks
            Handler(Looper.getMainLooper()).post {
                for (task in tasks) {
                    taskListener.post(task)
                }
            }
        }
    }

    fun removeObserver(lifecycleOwner: LifecycleOwner, observer: Observer<T>) {
        var order = -1
        // order tracks the index of the current element so the match can be removed by position.
        for (taskListener in taskListeners) {
            order++

            if (taskListener.lifecycle === lifecycleOwner.lifecycle && taskListener.observer === observer) {
                lifecycleOwner.lifecycle.removeObserver(taskListener)
                taskListeners.removeAt(order)
                // Returning right after removeAt keeps the for-each loop from going on over a list
                // that was just changed, which would throw ConcurrentModificationException.
                return
            }
        }
    }

    inner class TaskListener(
        val lifecycle: Lifecycle,
        val observer: Observer<T>,
        @TaskFlag private val flag: Int
    ) : LifecycleObserver {

        /**
         * Holds tasks that arrived while the lifecycle was below STARTED, at most once each by
         * equality.
         */
        private var postData: MutableList<T> = ArrayList()

        init {
            // Subscribing in init ties every listener to its lifecycle events as soon as it is
            // built.
            this.lifecycle.addObserver(this)
        }

        fun post(task: T) {
            // Only tasks sharing a flag bit reach this observer; a CONTACTS task (2) sent to a
            // listener with BOARDS|GROUPS (5) gives 2 and 5 = 0 and is ignored.
            if ((task.taskFlag and flag) != 0) {
                val atLeastStarted = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                if (atLeastStarted) {
                    sendChanges(task)
                } else if (!postData.contains(task)) {
                    postData.add(task)
                }
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart() {
            // The handled check in sendChanges runs at flush time, so a task consumed while this
            // listener was stopped is dropped here.
            for (task in postData) {
                sendChanges(task)
            }

            postData.clear()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            // Removing the listener on destroy stops post from sending to an owner that has ended.
            taskListeners.remove(this)
        }

        private fun sendChanges(task: T) {
            // A task already consumed by another listener is not delivered again
            if (task.handled) {
                return
            }
            observer.onChanged(task)
        }
    }

    /**
     * Get current task execution size
     *
     * @return Tasks count
     */
    fun tasksCount(): Int {
        return tasks.size
    }

    /**
     * Check for a specific type execution.
     *
     * @param taskName [Task.task]
     * @return whether a task of this type is running.
     */
    fun taskExist(taskName: Int): Boolean {
        for (task in tasks) {
            if (task.task == taskName) {
                return true
            }
        }

        return false
    }

    /**
     * Check for a specific type execution.
     *
     * @param taskIds [Task.task]
     * @return whether a task of any of these types is running.
     */
    fun taskExists(vararg taskIds: Int): Boolean {
        // With no ids passed the inner loop never runs and the result is false.
        var result: T? = null

        for (task in tasks) {
            for (taskId in taskIds) {
                if (task.task == taskId) {
                    result = task
                    break
                }
            }

            if (result != null) {
                break
            }
        }

        return result != null
    }

    /**
     * Get current running tasks
     *
     * @return [tasks]
     */
    fun getTasks(): List<T> {
        // Returns the backing list itself, so callers see later additions and removals.
        return tasks
    }

    /**
     * Run a task.
     * Task starter can get announced by call backs in [addObserver]
     *
     * @param task to run
     * @param run  receives a task callback function, within it you should perform the task action.
     */
    fun startTask(task: T, run: suspend () -> UiResponse<Any?>): Job {
        // Dispatchers.Main is not immediate, so the body, postStart included, runs after startTask
        // has returned the Job.
        return launch {
            postStart(task)
            val response = try {
                run.invoke()
            } catch (e: Throwable) {
                // On a throw the listeners still get an end notice marked CANCELED or FAILURE, and
                // the rethrow lets the Job finish as cancelled or failed.
                task.result = if (e is CancellationException) Task.CANCELED else Task.FAILURE
                postEnd(task)
                throw e
            }
            postEnd(task, response)
        }
    }

    fun post(task: T) {
        // Reset the task handled to be false at the first of posting..
        // should do this because we may use the same task item multiple time

        task.handled = false
        for (taskListener in taskListeners) {
            // Deliver task
            taskListener.post(task)

            // The first observer that sets handled stops delivery to every later listener.
            if (task.handled) {
                // Task consumed
                break
            }
        }
    }

    open fun postStart(task: T) {
        tasks.add(task)
        post(task)
    }

    fun postEnd(task: T, response: UiResponse<*>) {
        // A response that is neither Success nor Failure leaves result, data and errorMsgRes as
        // they were.
        if (response is UiResponse.Success) {
            task.result = Task.SUCCESSES
            val data = response.data
            task.data = data
        } else if (response is UiResponse.Failure) {
            task.result = Task.FAILURE
            val error = response
            task.errorMsgRes = error.errorStringRes
        }
        tasks.remove(task)
        post(task)
    }

    /**
     * Used on the exception path, where startTask has already set result.
     */
    open fun postEnd(task: T) {
        tasks.remove(task)
        post(task)
    }

    abstract fun onClear()

    /**
     * Task definition fields
     */
    abstract class Task(var task: Int, @TaskFlag val taskFlag: Int) {

        companion object {
            /**
             * Each outcome is its own bit, and PROCESSING is zero until a result is set.
             */
            const val CANCELED = 0b100
            const val FAILURE = 0b010
            const val SUCCESSES = 0b001
            const val PROCESSING = 0b000

            const val NO_REQUEST_CODE = -1
        }

        @Retention(AnnotationRetention.SOURCE)
        @IntDef(
            value = [
                PROCESSING,
                SUCCESSES,
                FAILURE,
                CANCELED
            ]
        )
        annotation class Result

        @Result
        var result: Int = PROCESSING

        var requestCode: Int = NO_REQUEST_CODE

        // Cleared by post and checked by post and sendChanges; an observer sets it to consume the
        // task.
        var handled: Boolean = false

        @StringRes
        var errorMsgRes: Int? = null

        var data: Any? = null

        var returnData: Any? = null
    }

}
