/*
 * Tracks billing operations as Task objects that move from PROCESSING to a final result and
 * reports each step to lifecycle-aware observers. Each public operation runs as a coroutine on the
 * main dispatcher: it registers a Task in tasks, posts it, asks BillingManager to do the work,
 * then settles it through postAndRemove. Purchase outcomes also arrive later through
 * purchaseListener, which matches pending tasks by type or sku. The shared tasks and taskListeners
 * lists hold the in-flight work and the registered observers, and a newly added observer is
 * replayed the tasks still pending.
 */
package com.zalrorex.liveboard.viewmodel

import android.app.Activity
import android.app.Application
import android.text.TextUtils
import androidx.annotation.IntDef
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event.ON_DESTROY
import androidx.lifecycle.Lifecycle.Event.ON_START
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import com.android.billingclient.api.Purchase
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.manager.BillingManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import kotlin.annotation.AnnotationRetention
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launched bodies run on the main dispatcher, and onCleared cancels this scope.
 */
class BillingViewModel(application: Application) :
    AndroidViewModel(application), CoroutineScope by CoroutineScope(Dispatchers.Main) {

    companion object {
        const val TASK_MAKE_PURCHASE = 1
        const val TASK_RESTORE_PURCHASE = 2
        const val TASK_GET_AVAILABLE_SUBSCRIPTIONS = 3
    }

    /**
     * The same instance is posted twice: once while PROCESSING, and again after postAndRemove sets
     * SUCCESSES with data or FAILURE with errorMsgRes.
     */
    class Task(var task: Int) {

        constructor(task: Int, itemSku: String) : this(task) {
            this.sku = itemSku
        }

        @Result
        var result = PROCESSING
        var data: Any? = null
        var sku: String? = null
        var returnData: Any? = null//This data will return the same data passed as input param
        @StringRes
        var errorMsgRes: Int? = null

        @Retention(AnnotationRetention.SOURCE)
        @IntDef(PROCESSING, SUCCESSES, FAILURE)
        annotation class Result

        companion object {
            const val PROCESSING = 0
            const val SUCCESSES = 1
            const val FAILURE = 2
        }
    }

    /**
     * Each callback loops over a copy of tasks because postAndRemove removes entries during the
     * loop.
     */
    private val purchaseListener = object : BillingManager.PurchaseListener {
        override suspend fun onItemPurchased(purchase: Purchase) {
            withContext(Dispatchers.Main) {
                // iterate over a copy, postAndRemove removes from tasks
                for (task in tasks.toList()) {
                    // This matches on sku alone, so any pending task with the purchased sku is
                    // settled as a success, whatever its type.
                    if (TextUtils.equals(task.sku, purchase.sku)) {
                        postAndRemove(task, UiResponse(true, data = purchase))
                    }
                }
            }
        }

        // With no sku to match, one failure fails every pending make and restore task.
        override suspend fun onPurchaseFailed(@StringRes errorRes: Int?) {
            withContext(Dispatchers.Main) {
                for (task in tasks.toList()) {
                    if (task.task == TASK_MAKE_PURCHASE || task.task == TASK_RESTORE_PURCHASE) {
                        postAndRemove(task, UiResponse(false, errorStringRes = errorRes))
                    }
                }
            }
        }

        override suspend fun onPurchaseItemFailed(itemSku: String, @StringRes errorRes: Int) {
            withContext(Dispatchers.Main) {
                for (task in tasks.toList()) {
                    if ((task.task == TASK_MAKE_PURCHASE || task.task == TASK_RESTORE_PURCHASE)
                        && TextUtils.equals(task.sku, itemSku)
                    ) {
                        postAndRemove(task, UiResponse(false, errorStringRes = errorRes))
                    }
                }
            }
        }

        // Unlike the other callbacks, this fails every pending task of any type, subscription
        // lookups included.
        override fun onBillingServiceDisconnected() {
            for (task in tasks.toList()) {
                postAndRemove(
                    task,
                    UiResponse(false, errorStringRes = R.string.error_connect_to_billing_service)
                )
            }
        }
    }

    private val tasks = ArrayList<Task>()
    private val taskListeners = ArrayList<TaskListener>()
    private val billingManager: BillingManager = BillingManager(application, purchaseListener)

    override fun onCleared() {
        cancel()
        billingManager.releaseData()
    }

    fun getAvailableSubscriptions() = launch {
        val task = Task(
            TASK_GET_AVAILABLE_SUBSCRIPTIONS
        )
        tasks.add(task)
        post(task)

        val response = billingManager.getAvailableSubscriptions()
        postAndRemove(task, response)
    }

    /**
     * If a purchase for the same sku is already pending, the call returns without posting
     * anything.
     */
    fun makePurchase(activity: Activity, sku: String, returnData: Any? = null) = launch {
        for (task in tasks) {
            if (task.task == TASK_MAKE_PURCHASE && task.sku == sku) {
                return@launch
            }
        }
        val task = Task(TASK_MAKE_PURCHASE, sku)
        task.returnData = returnData
        tasks.add(task)
        post(task)

        val response = billingManager.makePurchase(activity, sku)
        // A successful response only means the purchase flow started. For example, makePurchase
        // for sku "x" leaves its task PROCESSING until onItemPurchased reports "x" or a failure
        // callback arrives.
        when (response.success) {
            false -> postAndRemove(task, response)
            else -> Unit
        }
    }

    /**
     * The task is settled as soon as restorePurchases returns. This differs from makePurchase,
     * which waits for a listener callback.
     */
    fun restorePurchases() = launch {
        val task = Task(
            TASK_RESTORE_PURCHASE
        )
        tasks.add(task)
        post(task)
        val response = billingManager.restorePurchases()
        postAndRemove(task, response)
    }

    fun checkAndSendPendingPurchases() = launch {
        billingManager.checkAndSendPendingPurchases()
    }

    /**
     * Holds only the most recent undelivered Task, so posts made while the owner is not started
     * overwrite each other.
     */
    private inner class TaskListener(
        val lifecycleOwner: LifecycleOwner,
        private val observer: Observer<Task>
    ) : LifecycleObserver {

        init {
            lifecycleOwner.lifecycle.addObserver(this)
        }

        private var value: Task? = null

        fun post(value: Task) {
            this.value = value
            val state = lifecycleOwner.lifecycle.currentState
            // If a task is posted as PROCESSING and then as SUCCESSES while the owner is stopped,
            // ON_START delivers only the SUCCESSES state.
            if (state === Lifecycle.State.STARTED || state === Lifecycle.State.RESUMED) {
                sendChanges()
            }
        }

        @OnLifecycleEvent(ON_START)
        fun onStart() {
            if (value != null) {
                sendChanges()
            }
        }

        @OnLifecycleEvent(ON_DESTROY)
        fun onDestroy() {
            // Dropping the listener here stops further posts to a destroyed owner.
            taskListeners.remove(this)
        }

        private fun sendChanges() {
            observer.onChanged(value)
            value = null
        }
    }

    /**
     * Only one listener is kept per owner, so a second call with the same owner is ignored even
     * with a different observer.
     */
    fun addObserver(lifecycleOwner: LifecycleOwner, observer: Observer<Task>) {
        for (listener in taskListeners) {
            if (listener.lifecycleOwner === lifecycleOwner) {
                return
            }
        }

        val listener = TaskListener(lifecycleOwner, observer)
        taskListeners.add(listener)

        // Pending tasks are replayed to the new listener. If its owner is not started, only the
        // last one survives until ON_START.
        for (task in tasks) {
            listener.post(task)
        }
    }

    /**
     * Removing the task before posting means a later addObserver will not replay it.
     */
    private fun postAndRemove(task: Task, response: UiResponse) {
        when (response.success) {
            false -> {
                task.result = Task.FAILURE
                task.errorMsgRes = response.errorStringRes
            }
            true -> {
                task.result = Task.SUCCESSES
                task.data = response.data
            }
        }
        tasks.remove(task)
        post(task)
    }

    /**
     * Listeners receive the task in the order they were added.
     */
    private fun post(task: Task) {
        //post to listeners
        for (listener in taskListeners) {
            listener.post(task)
        }
    }

}
