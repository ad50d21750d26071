/*
 * Drives a subscription purchase screen: it loads plans, keeps them in a state flow, works out the
 * yearly discount and the plan for the selected tab, and starts Google Play billing flows. Plans
 * are loaded either as two single plans named by ids in a feature-toggle payload, or as grouped
 * plans. The onGetPlanResponse and onGetPlansResponse callbacks write the results into plans. Two
 * collectors started in init recompute currentPlan whenever plans or the selected period changes.
 * The caller must set purchases and source before purchase checks and trial logging rely on them.
 */
package com.zalrorex.liveboard.pages.viewModels

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.android.material.tabs.TabLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.BillingTaskExecutor
import com.zalrorex.liveboard.domain.data.Plan
import com.zalrorex.liveboard.domain.data.PlanGroup
import com.zalrorex.liveboard.network.data.DialogConfigsDto
import com.zalrorex.liveboard.network.data.PlanDialogDto
import com.zalrorex.liveboard.network.unleash.UnleashClient
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.models.SubscriptionPeriod
import com.zalrorex.liveboard.persistence.sharedPreferences.Account
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.getDefaultJsonConfiguration
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlin.math.roundToInt

class SubscriptionViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Tab positions map to periods, and OPTIMAL_PLANS_SIZE is the minimum plan count: the
         * monthly plan at index 0 and the yearly plan at index 1.
         */
        private const val TAB_MONTH_POSITION = 0
        const val TAB_YEAR_POSITION = 1
        private const val OPTIMAL_PLANS_SIZE = 2
    }

    lateinit var billingTaskExecutor: BillingTaskExecutor
    lateinit var accountTaskExecutor: AccountTaskExecutor

    /**
     * Stays null until the caller assigns it; the purchase checks below treat null like a list
     * with no matching purchase.
     */
    var purchases: List<Purchase>? = null
    lateinit var source: SubscriptionDialog.Source
    private val accountPreferences: AccountPreferences = AccountPreferencesFactory.accountsPreferences
    /**
     * The !! throws during construction when no current account is stored.
     */
    val account: Account = accountPreferences.getCurrentAccount()!!
    /**
     * Assigned in init; it is null when the toggle variant has no payload or its payload decodes
     * to null.
     */
    val unleashOnePlanData: PlanDialogDto?
    val dialogConfigs: DialogConfigsDto?

    private val plans = MutableStateFlow<List<Plan>>(emptyList())

    /**
     * Its ordinal is used directly as an index into plans in updateCurrentPlan, so the enum order
     * must match the plan order.
     */
    private val subscriptionPeriod = MutableStateFlow(SubscriptionPeriod.MONTH)

    val currentPlan = MutableStateFlow<Plan?>(null)

    /**
     * Percentage saved by the yearly plan; it stays 0 until at least two plans are known.
     */
    val discount = MutableStateFlow(0)

    /**
     * Has no replay, so an emission made while nothing collects is dropped.
     */
    val errorFromOtherAccountEvent = MutableSharedFlow<Unit>()


    /**
     * Both requests run in one coroutine and their results arrive one at a time through
     * onGetPlanResponse, so the yearly plan may arrive first.
     */
    fun getPlansWithUnleashIds() {
        viewModelScope.launch {
            val monthlyId = unleashOnePlanData?.monthlyPlanId.toString()
            val yearlyId = unleashOnePlanData?.yearlyPlanId.toString()
            billingTaskExecutor.getPlanById(monthlyId)
            billingTaskExecutor.getPlanById(yearlyId)
        }
    }

    fun getPlans() {
        billingTaskExecutor.getPlans()
    }

    fun onTabSelected(tab: TabLayout.Tab) {
        subscriptionPeriod.value = when (tab.position) {
            TAB_MONTH_POSITION -> SubscriptionPeriod.MONTH
            TAB_YEAR_POSITION -> SubscriptionPeriod.YEAR
            else -> SubscriptionPeriod.MONTH
        }
    }

    /**
     * Appends the plan, then moves a yearly plan that sits first to the end. For example, [yearly]
     * stays [yearly], and adding monthly gives [yearly, monthly], which becomes [monthly, yearly].
     */
    fun onGetPlanResponse(responseData: Plan?) {
        responseData ?: return
        plans.value += responseData
        // A yearly plan that arrived first is moved behind the others
        val newPlans = plans.value.fold(
            arrayListOf<Plan>() to arrayListOf<Plan>()
        ) { (onlyFirst,others), plan ->
            if (plan == plans.value.first() && plan.id == unleashOnePlanData?.yearlyPlanId) {
                Pair(onlyFirst.apply { add(plan) }, others)
            } else {
                Pair(onlyFirst, others.apply { add(plan) })
            }
        }.let { it.second.plus(it.first) }
        // Each assignment emits to the plans collector, which recomputes currentPlan; the discount
        // is then recomputed from the new order.
        plans.value = newPlans
        calculateDiscountSize()
    }

    /**
     * Replaces the whole list instead of appending, flattening groups in their given order.
     */
    fun onGetPlansResponse(responseData: List<PlanGroup>?) {
        responseData ?: return
        val retrievedPlans = arrayListOf<Plan>()
        responseData.forEach { planGroup ->
            retrievedPlans.addAll(planGroup.plans)
        }
        plans.value = retrievedPlans
        calculateDiscountSize()
    }

    fun logPurchaseSucceededEvent() {
        // The event name depends only on trialExpired, while the Mixpanel call below depends on
        // isSubscriptionTrial.
        val eventName = if (account.trialExpired)
            "premium_activated" else
            "premium_trial_activated"
        AnalyticsUtils.logEvent(eventName)
        AnalyticsUtils.resetUserData()
        if (account.isSubscriptionTrial) {
            account.planId?.let { MixpanelService.logTrialActivationEvent(it, source.paramValue) }
        }
    }

    /**
     * Example: month 10 and year 96 give full 120 and ratio 0.8, so the discount is 100 - 80 = 20.
     */
    private fun calculateDiscountSize() {
        if (plans.value.size  < OPTIMAL_PLANS_SIZE) return
        val monthPrice = plans.value[0].price
        val yearTotalPrice = plans.value[1].price
        val full = monthPrice * 12.0
        val ratio = yearTotalPrice / full
        val discountSize = (100 - ratio * 100).roundToInt()
        discount.value = discountSize
    }

    fun launchBillingFlow(
        activity: Activity?, planToPurchase: Plan, productDetailsList: List<ProductDetails>) {
        // A null activity means no billing flow starts and nothing is reported.
        activity ?: return
        if (account.isSubscriptionFree)
            launchSubscribeBillingFlow(activity, planToPurchase, productDetailsList)
        else launchChangeSubscriptionBillingFlow(activity, planToPurchase, productDetailsList)
    }

    /**
     * If no product details match the plan's productId, nothing is launched.
     */
    private fun launchSubscribeBillingFlow(
        activity: Activity, planToPurchase: Plan, productDetailsList: List<ProductDetails>) {
        val planProduct = productDetailsList.find { planToPurchase.productId == it.productId } ?: return
        billingTaskExecutor.launchSubscribeBillingFlow(activity, planProduct, planToPurchase)
    }

    /**
     * Needs three things: the current product's details, the purchase that holds the current
     * product, and the target product's details. If any is missing, it returns without launching.
     */
    private fun launchChangeSubscriptionBillingFlow(
        activity: Activity, planToPurchase: Plan, productDetailsList: List<ProductDetails>) {
        val currentPlanProductId = account.subscriptionGooglePlanId
        val currentPlanProduct = productDetailsList.find { it.productId == currentPlanProductId } ?: return
        val purchase = purchases?.let {
                it.find { purchase -> purchase.products.contains(currentPlanProductId) }
            } ?: return
        val planToPurchaseProduct = productDetailsList.find {
                planToPurchase.productId == it.productId
            } ?: return
        billingTaskExecutor.launchChangeSubscriptionBillingFlow(
            activity, planToPurchaseProduct, purchase,
            currentPlanProduct, planToPurchase
        )
    }

    /**
     * For a paid account, it finds the purchase of the current product. If there is none,
     * including when purchases is null, it emits errorFromOtherAccountEvent. If the target product
     * differs, it requests details for the old and new products. For a free account, it requests
     * the target product's details when there are no purchases, and otherwise restores purchases.
     */
    fun checkIfCanChangePlanAndContinuePurchase(planToPurchase: Plan) {
        if (!account.isSubscriptionFree) {
            val currentPlanProductId = account.subscriptionGooglePlanId
            if (currentPlanProductId != null) {
                val purchase = purchases?.find{ it.products.contains(currentPlanProductId) }
                if (purchase == null) {
                    // The current subscription was not purchased with the current Google account
                    viewModelScope.launch {
                        errorFromOtherAccountEvent.emit(Unit)
                    }
                } else {
                    val planToPurchaseProductId = planToPurchase.productId
                    // Only the purchase's first product is compared; choosing the product already
                    // owned does nothing.
                    if (purchase.products.first() != planToPurchaseProductId) {
                        val productsList = listOf(
                            purchase.products.first(),
                            planToPurchaseProductId
                        )
                        billingTaskExecutor.getProductDetailsList(productsList, planToPurchase)
                    }
                }
            } else {
                LogUtils.logException(IllegalStateException("subscriptionGooglePlanId is null"))
            }
        } else {
            if (purchases.isNullOrEmpty()) {
                billingTaskExecutor.getProductDetailsList(listOf(
                    planToPurchase.productId), planToPurchase
                )
            } else {
                billingTaskExecutor.restorePurchases(
                    planToPurchase, 102
                )
            }

        }
    }

    private fun initTaskExecutors() {
        billingTaskExecutor = BillingTaskExecutor.getInstance(getApplication())
        accountTaskExecutor = AccountTaskExecutor.getInstance(getApplication())
    }

    /**
     * Each collector runs for the life of viewModelScope. A StateFlow delivers its current value
     * on collection, so updateCurrentPlan also runs once at startup and returns early while plans
     * is empty.
     */
    private fun initObservers() {
        viewModelScope.launch {
            plans.collect {
                updateCurrentPlan()
            }
        }
        viewModelScope.launch {
            subscriptionPeriod.collect {
                updateCurrentPlan()
            }
        }
    }



    /**
     * The second check makes the first redundant. With two plans the ordinal can only be 0 or 1,
     * so the index stays in range.
     */
    private fun updateCurrentPlan() {
        if (subscriptionPeriod.value.ordinal > plans.value.size) return
        if (plans.value.size < OPTIMAL_PLANS_SIZE) return
        currentPlan.value = plans.value[subscriptionPeriod.value.ordinal]
    }

    /**
     * Runs after the property initializers above, so account already exists when getDialogConfigs
     * reads it. dialogConfigs depends on unleashOnePlanData, so it must be assigned after it.
     */
    init {
        val stringRes = application.getString(R.string.unleash_toggle_one_plan)
        val unleashVariant = UnleashClient.unleashClient.getVariant(stringRes)
        unleashOnePlanData = unleashVariant.payload?.valueAsString?.decodeToObject(
            PlanDialogDto.serializer().nullable, getDefaultJsonConfiguration()
        )
        dialogConfigs = unleashOnePlanData?.getDialogConfigs(account)
        initTaskExecutors()
        initObservers()
    }
}
