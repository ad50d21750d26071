/*
 * Runs billing operations as tracked tasks that observers can follow through their start and end.
 * The executor is a single shared instance, and each public method builds a Task with one of the
 * type codes. Most methods drop the request if a task of the same type is already pending.
 * Otherwise they post the start, call BillingManager, and post its result as the end. Purchase and
 * plan-change flows are different: they launch synchronously and stay open until a
 * PurchaseListener callback finds the pending task by product id and ends it. onClear cancels the
 * coroutine scope and then releases the manager's data.
 */
package com.zalrorex.liveboard.domain

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.zalrorex.liveboard.domain.manager.BillingManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingTaskExecutor private constructor(
    application: Application
) : TaskExecutor<BillingTaskExecutor.Task>(application) {

    companion object {
        const val TASK_GET_PRODUCT_DETAILS_LIST = 1
        const val TASK_ACTIVATE_PLAN = 2
        const val TASK_CHANGE_PLAN = 3
        const val TASK_RESTORE_PURCHASE = 4
        const val TASK_GET_PLANS = 5
        const val TASK_SEND_PENDING_PURCHASES = 6
        const val TASK_GET_PURCHASES = 7
        const val TASK_GET_PLAN_BY_ID = 9

        private var instance: BillingTaskExecutor? = null

        /**
         * The first call creates and caches the executor, and later calls return it without using
         * their application argument.
         */
        fun getInstance(application: Application): BillingTaskExecutor =
            instance ?: BillingTaskExecutor(application).also {
                instance = it
                LogUtils.log("Instantiated", BillingTaskExecutor::class)
            }
    }

    /**
     * planGoogleId is the product id that a purchase flow is waiting for, and the listener
     * callbacks compare against it to decide which task to end.
     */
    class Task(
        task: Int,
        var planGoogleId: String? = null
    ) : TaskExecutor.Task(task, 1)

    private val billingManager = BillingManager(application, object : BillingManager.PurchaseListener {
        override suspend fun onPlanActivated(purchase: Purchase) {
            // The listener methods suspend and may resume off the main thread. The task scan and
            // postEnd calls run on Main; postEnd removes the task, so each scan runs over a copy.
            withContext(Dispatchers.Main) {
                for(task in tasks.toList()) {
                    when(task.task) {
                        TASK_ACTIVATE_PLAN,
                        TASK_CHANGE_PLAN -> {
                            // A task ends only if the purchase lists its product. For example, a
                            // purchase with products ["a"] ends a task waiting for "a", while a
                            // task waiting for "b" stays pending.
                            if(purchase.products.firstOrNull { it == task.planGoogleId } != null) {
                                postEnd(task, UiResponse.Success(purchase))
                            }
                        }
                    }
                }
                // Account configurations are refetched after every activated purchase, even when
                // no pending task matched it.
                AccountTaskExecutor.getInstance(application).fetchAccountConfigurations()
            }
        }

        override suspend fun onPlanChangeScheduled(upcomingPlanGoogleId: String) {
            withContext(Dispatchers.Main) {
                for(task in tasks.toList()) {
                    when(task.task) {
                        // Only change tasks end here, so an activate task for the same id stays
                        // pending.
                        TASK_CHANGE_PLAN -> {
                            if(task.planGoogleId == upcomingPlanGoogleId) {
                                postEnd(task, UiResponse.Success(Unit))
                            }
                        }
                    }
                }
            }
        }
        override suspend fun onPurchaseFailed(errorRes: Int?) {
            withContext(Dispatchers.Main) {
                for(task in tasks.toList()) {
                    when(task.task) {
                        TASK_ACTIVATE_PLAN,
                        TASK_CHANGE_PLAN -> {
                            // The failure carries no product id, so every pending activate or
                            // change task ends, and errorRes may be null.
                            postEnd(task, UiResponse.Failure(errorRes))
                        }
                    }
                }
            }
        }

        override suspend fun onPurchaseItemFailed(planGoogleId: String, errorRes: Int) {
            withContext(Dispatchers.Main) {
                for(task in tasks.toList()) {
                    when(task.task) {
                        TASK_ACTIVATE_PLAN,
                        TASK_CHANGE_PLAN -> {
                            if(task.planGoogleId == planGoogleId) {
                                postEnd(task, UiResponse.Failure(errorRes))
                            }
                        }
                    }
                }
            }
        }
    })

    override fun onClear() {
        // Launched coroutines are cancelled before the manager releases its data, so no task posts
        // a result afterwards.
        cancel()
        billingManager.releaseData()
    }

    fun addObserver(lifecycleOwner: LifecycleOwner, observer: Observer<Task>) {
        super.addObserver(lifecycleOwner, observer, 255)
    }

    fun getPlanById(id: String) {
        // There is no duplicate check here, so each call runs its own task.
        startTask(Task(TASK_GET_PLAN_BY_ID)) { billingManager.getPlanById(id) }
    }

    fun getPlans() {
        // A repeat call while plans are loading returns silently, and its caller gets a result
        // only by observing the task already running.
        if(taskExists(TASK_GET_PLANS)) return
        val task = Task(TASK_GET_PLANS)
        launch {
            postStart(task)
            postEnd(task, billingManager.getPlans())
        }
    }

    fun getPurchases(returnData: Any? = null, requestCode: Int = -1) {
        if(taskExists(TASK_GET_PURCHASES)) return
        val task = Task(TASK_GET_PURCHASES)
        task.returnData = returnData
        task.requestCode = requestCode
        launch {
            postStart(task)
            postEnd(task, billingManager.getPurchases())
        }
    }

    fun getProductDetailsList(
        productList: List<String>,
        returnData: Any? = null) {
        // There is no duplicate guard, so callers can tell concurrent results apart by returnData.
        val task = Task(TASK_GET_PRODUCT_DETAILS_LIST)
        task.returnData = returnData
        launch {
            postStart(task)
            postEnd(task, billingManager.getProductDetailsList(productList))
        }
    }

    fun launchSubscribeBillingFlow(
        activity: Activity,
        productDetails: ProductDetails,
        returnData: Any? = null) {
        // Only one purchase flow may be open at a time, and a pending task of either kind blocks
        // both methods.
        if(taskExists(TASK_ACTIVATE_PLAN, TASK_CHANGE_PLAN)) return
        val task = Task(TASK_ACTIVATE_PLAN, productDetails.productId)
        task.returnData = returnData
        // The task is started before the flow launches so that the listener callbacks can find it
        // among the pending tasks.
        postStart(task)
        // A false return means the flow never opened, so the task fails at once. On true it stays
        // open until onPlanActivated, onPurchaseFailed or onPurchaseItemFailed ends it.
        if(!billingManager.launchSubscribeBillingFlow(activity, productDetails)) postEnd(task, UiResponse.Failure())
    }

    fun launchChangeSubscriptionBillingFlow(
        activity: Activity,
        newPlanProductDetails: ProductDetails,
        currentPlanPurchase: Purchase,
        currentPlanProductDetails: ProductDetails,
        returnData: Any? = null) {
        if(taskExists(TASK_ACTIVATE_PLAN, TASK_CHANGE_PLAN)) return
        val task = Task(TASK_CHANGE_PLAN, newPlanProductDetails.productId)
        task.returnData = returnData
        postStart(task)
        // If the flow opens, the task ends when the listener reports activation, a scheduled
        // change or a failure.
        if(!billingManager.launchChangeSubscriptionBillingFlow(activity, newPlanProductDetails, currentPlanPurchase, currentPlanProductDetails)) postEnd(task, UiResponse.Failure())
    }

    fun restorePurchases(returnData: Any? = null, requestCode: Int = -1) {
        if(taskExists(TASK_RESTORE_PURCHASE)) return
        val task = Task(TASK_RESTORE_PURCHASE)
        task.returnData = returnData
        task.requestCode = requestCode
        launch {
            postStart(task)
            postEnd(task, billingManager.restorePurchases())
        }
    }

    fun checkAndSendPendingPurchases() {
        if(taskExists(TASK_SEND_PENDING_PURCHASES)) return
        val task = Task(TASK_SEND_PENDING_PURCHASES)
        launch {
            postStart(task)
            // The manager's result is not examined, so the task always ends with Success once this
            // call returns.
            billingManager.checkAndSendPendingPurchases()
            postEnd(task, UiResponse.Success(Unit))
        }
    }
}
