/*
 * Coordinates Google Play Billing subscription work for the signed-in account. It connects the
 * BillingClient, combines server plans from AccountManager with Play product details, launches
 * purchase and plan-change flows, and reports purchases and deferred plan changes to the server.
 * Most suspend entry points check sign-in, then call connectToBillingService, then query Play or
 * the server, and return UiResponse values instead of throwing. Purchase results arrive through
 * purchasesUpdatedListener, which hands them to handlePurchaseUpdate on a new IO coroutine;
 * outcomes reach callers only through PurchaseListener. Failed server sends are retried in the
 * background by RetryPolicy, and an unsent upcoming-plan id is cached on the account so
 * checkAndSendPendingPurchases can resend it later.
 */
package com.zalrorex.liveboard.domain.manager

import android.app.Activity
import android.app.Application

import androidx.annotation.StringRes

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.extensions.buildBillingFlowSubscriptionUpdateParams
import com.zalrorex.liveboard.domain.extensions.buildDefaultBillingFlowParams
import com.zalrorex.liveboard.domain.extensions.buildQueryProductDetailsParams
import com.zalrorex.liveboard.domain.extensions.standardPricingPhase
import com.zalrorex.liveboard.domain.extensions.mapToProductList
import com.zalrorex.liveboard.domain.extensions.queryProductDetailsBySuspend
import com.zalrorex.liveboard.domain.extensions.queryPurchaseHistoryBySuspend
import com.zalrorex.liveboard.domain.extensions.queryPurchasesBySuspend
import com.zalrorex.liveboard.network.data.PlanDto
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.threeten.bp.Period

/**
 * Class to manage billing procedures.
 */
class BillingManager(private val application: Application, internal val purchaseListener: PurchaseListener) {

    /**
     * Both preference objects are read once from their factories when the manager is constructed,
     * and every later account lookup in this class goes through them.
     */
    private val settings = SettingsPreferencesFactory.settings
    private val accountPreference = AccountPreferencesFactory.accountsPreferences

    /**
     * Receives purchase outcomes that arrive after a billing flow. All callbacks are suspend
     * functions, and the ones in this file are called from IO coroutines rather than the main
     * thread.
     */
    interface PurchaseListener {
        suspend fun onPlanActivated(purchase: Purchase)

        /**
         * Called with the first product id of the history record once a deferred plan change has
         * been cached and its first send attempt has finished.
         */
        suspend fun onPlanChangeScheduled(upcomingPlanGoogleId: String)

        suspend fun onPurchaseItemFailed(planGoogleId: String, @StringRes errorRes: Int)

        /**
         * handlePurchaseUpdate passes null here both when Play reports a non-OK result and when no
         * purchase and no upcoming plan can be found.
         */
        suspend fun onPurchaseFailed(@StringRes errorRes: Int?)
    }

    /**
     * A single shared instance that is only passed to LogUtils.logException when a method finds no
     * signed-in account; nothing in this class throws it.
     */
    internal val unauthorizedUserException = IllegalStateException("User isn't signed in")
    private val serviceConnectionListener = object : BillingClientStateListener {
        // Every caller suspended in connectToBillingService adds its continuation here, so several
        // concurrent callers all learn the outcome of the setup that finishes.
        val waitingContinuations = mutableListOf<Continuation<UiResponse<Unit>>>()

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            val response: UiResponse<Unit> =
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    UiResponse.Success(Unit)
                } else {
                    UiResponse.Failure()
                }
            // The list is copied and cleared before resuming, so each waiting continuation is
            // resumed exactly once and a caller that starts a new connection afterwards waits on
            // an empty list.
            val continuations = waitingContinuations.toList()
            waitingContinuations.clear()
            continuations.forEach { it.resume(response) }
        }

        override fun onBillingServiceDisconnected() {
            // The connection is re-established on the next request.
        }
    }
    /**
     * The waiting flag is cleared on every update, whether it is a success, a cancellation or an
     * error, before the result is handled.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        isWaitingForPurchaseUpdate = false
        handlePurchaseUpdate(billingResult, purchases)
    }
    /**
     * Pending purchases are enabled for one-time products, and purchasesUpdatedListener receives
     * the result of every launched billing flow.
     */
    private val billingClient: BillingClient =
        BillingClient.newBuilder(application)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .setListener(purchasesUpdatedListener)
            .build()

    /**
     * Set to true by the two launch methods only when Play accepts the flow, and reset to false by
     * purchasesUpdatedListener.
     */
    private var isWaitingForPurchaseUpdate = false

    /**
     * Method for retrieving available subscriptions list asynchronously from server.
     * Returns [UiResponse] with [List] of PlanGroup, its plans built from [PlanDto] and their [ProductDetails].
     */
    suspend fun getPlans(): UiResponse<*> {
        LogUtils.log("Trying to get plans", BillingManager::class)
        // Sign-in is judged by the settings account id, checked before any Play connection is
        // opened.
        if (!isSignedIn()) {
            LogUtils.logException(unauthorizedUserException)
            return UiResponse.Failure(R.string.error_account_required)
        }
        // A connection failure is returned as it is, so the caller receives the UiResponse
        // produced by onBillingSetupFinished.
        val serviceConnectionResponse = connectToBillingService()
        if (serviceConnectionResponse !is UiResponse.Success) {
            return serviceConnectionResponse
        }
        val getPlansResponse = AccountManager(application).getPlans()
        if (getPlansResponse !is UiResponse.Success) {
            return getPlansResponse
        }
        // Monthly plans come before yearly ones. Plans with no googleProductId are never queried;
        // the plan groups keep only plans that have Play product details.
        val plans = getPlansResponse.data.monthly + getPlansResponse.data.yearly
        // Plans without a googleProductId are dropped here, so a server list of, say, three plans
        // where one lacks an id queries Play for only two products.
        val productIds = plans.mapNotNull { it.googleProductId }
        // coroutineScope gives GetPlansCoroutine a child scope whose work must finish before
        // getPlans returns.
        return coroutineScope {
            with(GetPlansCoroutine(plans, this@BillingManager, productIds)) { invoke() }
        }
    }

    /**
     * Method for retrieving subscription asynchronously from server.
     * Returns [UiResponse] with the Plan built from the [PlanDto] item and its [ProductDetails].
     */
    suspend fun getPlanById(id: String): UiResponse<*> {
        if (!isSignedIn()) {
            LogUtils.logException(unauthorizedUserException)
            return UiResponse.Failure(R.string.error_account_required)
        }
        val serviceConnectionResponse = connectToBillingService()
        if (serviceConnectionResponse !is UiResponse.Success) {
            return serviceConnectionResponse
        }

        val getPlanResponse = AccountManager(application).getPlanById(id)
        if (getPlanResponse !is UiResponse.Success) {
            return getPlanResponse
        }
        val plan = getPlanResponse.data
        // A plan without a googleProductId yields an empty id list instead of a null, and
        // fetchPlanById receives it unchanged.
        val productIds = plan.googleProductId?.let { listOf(it) } ?: emptyList()
        return fetchPlanById(plan, productIds)
    }

    /**
     * Method to get active purchases list.
     * Returns [UiResponse] with [List] of [Purchase].
     */
    suspend fun getPurchases() = withContext(Dispatchers.IO) {
        LogUtils.log("Trying to get purchases", BillingManager::class)
        val serviceConnectionResponse = connectToBillingService()
        if (serviceConnectionResponse !is UiResponse.Success) {
            return@withContext serviceConnectionResponse
        }

        return@withContext getPurchasedSubscriptions()
    }

    /**
     * Method for retrieving productDetails by productIds.
     * Returns [UiResponse] with [List] of [ProductDetails].
     */
    suspend fun getProductDetailsList(productIds: List<String>) = withContext(Dispatchers.IO) {
        val serviceConnectionResponse = connectToBillingService()
        if (serviceConnectionResponse !is UiResponse.Success) {
            return@withContext serviceConnectionResponse
        }
        return@withContext getProductDetailsListWithoutConnectionCheck(productIds)
    }

    /**
     * Launches [BillingFlowParams] with [productDetails] for subscribe to the product with productDetails.
     */
    fun launchSubscribeBillingFlow(
        activity: Activity,
        productDetails: ProductDetails,
    ): Boolean {
        LogUtils.log(
            "Trying to launch subscribe to billing. productDetails: $productDetails",
            BillingManager::class
        )
        // No flow is started when there is no current account or the account already records a
        // Google plan id; a plan change has to go through launchChangeSubscriptionBillingFlow
        // instead.
        val currentAccount = accountPreference.getCurrentAccount() ?: return false
        if (currentAccount.subscriptionGooglePlanId != null) {
            return false
        }
        val billingFlowParams = buildDefaultBillingFlowParams(productDetails)
        // The return value only says whether Play accepted the flow; the purchase itself is
        // reported later through purchasesUpdatedListener.
        return billingClient.launchBillingFlow(activity, billingFlowParams)
            .also { isWaitingForPurchaseUpdate = it.responseCode == BillingClient.BillingResponseCode.OK }
            .responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Launches [BillingFlowParams] for change subscription from [currentPurchase] to [upgradeOrDowngradeToProductDetails].
     */
    fun launchChangeSubscriptionBillingFlow(
        activity: Activity,
        upgradeOrDowngradeToProductDetails: ProductDetails,
        currentPurchase: Purchase,
        currentProductDetails: ProductDetails,
    ): Boolean {
        LogUtils.log(
            "Trying to launch change subscription. currentPurchase: $currentPurchase  " +
                    "upgradeOrDowngradeToProductDetails = $upgradeOrDowngradeToProductDetails",
            BillingManager::class
        )
        val currentAccount = accountPreference.getCurrentAccount() ?: return false
        // The replacement mode is chosen in three steps: a trial account always gets
        // WITHOUT_PRORATION; otherwise a target that costs the same or more is split by billing
        // period, and a cheaper target gets DEFERRED.
        val replaceProrationMode = if (currentAccount.isSubscriptionTrial) {
            BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION
        } else if (currentProductDetails.standardPricingPhase.priceAmountMicros <= upgradeOrDowngradeToProductDetails.standardPricingPhase.priceAmountMicros) {
            // The current ISO-8601 period minus the target one is negative when the target period
            // is longer: P1M minus P1Y gives P-1Y1M, which is negative, so CHARGE_FULL_PRICE; P1M
            // minus P1M gives P0, so CHARGE_PRORATED_PRICE.
            val isDowngrade = Period.parse(currentProductDetails.standardPricingPhase.billingPeriod)
                .minus(Period.parse(upgradeOrDowngradeToProductDetails.standardPricingPhase.billingPeriod))
                .isNegative
            if (isDowngrade)
                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE
            else BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE // Upgrade
        } else {
            // Downgrade
            BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED
        }

        val updateParams = buildBillingFlowSubscriptionUpdateParams {
            // The old purchase token tells Play which existing subscription the new purchase
            // replaces.
            setOldPurchaseToken(currentPurchase.purchaseToken)
            setSubscriptionReplacementMode(replaceProrationMode)
        }

        val billingFlowParams =
            buildDefaultBillingFlowParams(upgradeOrDowngradeToProductDetails) {
                // The update params are attached to the ordinary flow params for the target
                // product, so the flow is built the same way as a new subscription apart from the
                // replacement.
                setSubscriptionUpdateParams(updateParams)
            }
        return billingClient.launchBillingFlow(activity, billingFlowParams)
            .also { isWaitingForPurchaseUpdate = it.responseCode == BillingClient.BillingResponseCode.OK }
            .responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Method for restoring purchases and send it to server for activating.
     */
    suspend fun restorePurchases() = withContext(Dispatchers.IO) {
        if (!isSignedIn()) {
            LogUtils.logException(unauthorizedUserException)
            return@withContext UiResponse.Failure(R.string.error_account_required)
        }
        LogUtils.log("Trying to restore purchases.", BillingManager::class)
        val serviceConnectionResponse = connectToBillingService()
        if (serviceConnectionResponse !is UiResponse.Success) {
            return@withContext serviceConnectionResponse
        }
        val purchasesResp = getPurchasedSubscriptions()
        if (purchasesResp !is UiResponse.Success) {
            return@withContext purchasesResp
        }
        // An empty purchase list counts as a failure here, although getPurchasedSubscriptions
        // treats it as a success.
        if (purchasesResp.data.isEmpty()) {
            LogUtils.log("No purchased item", BillingManager::class)
            return@withContext UiResponse.Failure(R.string.error_no_item_purchased)
        }
        // Purchases are restored in order, and the first failure is returned at once, so later
        // purchases in the list are not sent; background retries for the failed one may still be
        // running.
        purchasesResp.data.forEach {
            val sendResponse = restorePurchase(it)
            if (sendResponse !is UiResponse.Success) {
                return@withContext sendResponse
            }
        }
        LogUtils.log("Purchased items restored.", BillingManager::class)
        return@withContext UiResponse.Success(Unit)
    }

    /**
     * Method which checks that all purchased items on the device synchronized with server or not.
     * If some of them is not, method try to resend it to server.
     */
    suspend fun checkAndSendPendingPurchases() {
        // Every failure in this method ends it silently; nothing is returned or reported to the
        // listener.
        withContext(Dispatchers.IO) {
            if (!isSignedIn()) {
                LogUtils.logException(unauthorizedUserException)
                return@withContext
            }
            LogUtils.log(
                "Trying to check and send pending purchases",
                BillingManager::class
            )
            val serviceConnectionResponse = connectToBillingService()
            if (serviceConnectionResponse !is UiResponse.Success) {
                return@withContext
            }
            val purchasesResp = getPurchasedSubscriptions()
            if (purchasesResp !is UiResponse.Success) {
                return@withContext
            }
            // Acknowledged or not-yet-purchased items are skipped inside checkAndResendPurchase,
            // so only unacknowledged purchased items are sent. The upcoming-plan check runs only
            // after the active purchases have been queried successfully.
            purchasesResp.data.forEach { checkAndResendPurchase(it) }
            checkAndSendUpcomingPlanChange()
        }
    }

    /**
     * Checks whether the cached upcoming plan change is still scheduled and, if so, resends it to server.
     */
    private suspend fun checkAndSendUpcomingPlanChange() {
        withContext(Dispatchers.IO) {
            val currentAccount = accountPreference.getCurrentAccount()
            if (currentAccount == null) {
                LogUtils.logException(unauthorizedUserException)
                return@withContext
            }
            LogUtils.log(
                "Trying to check and send upcoming plan change",
                BillingManager::class
            )
            // Nothing is resent unless an id was cached by cacheAndSendUpcomingPlanChange and not
            // yet cleared by a successful send.
            val pendingPlanChangeId = currentAccount.pendingToSendUpcomingPlanGoogleId
                ?: return@withContext
            val upcomingPlanRecord = getUpcomingPlanIfExists()
                ?: return@withContext

            // The cached id is resent only while Play still reports it as the upcoming plan; if
            // the first history record names another product, the cached id stays unchanged.
            if (upcomingPlanRecord.products.first() == pendingPlanChangeId) {
                startSendUpcomingPlanAttempts(currentAccount.accountId, pendingPlanChangeId)
            }
        }
    }

    /**
     * Reset billing manager data.
     */
    fun releaseData() {
        // endConnection is called only on a ready client; connectToBillingService checks isReady
        // and starts a new connection when the client is not ready.
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    private fun handlePurchaseUpdate(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) = CoroutineScope(Dispatchers.IO).launch {
        // Any non-OK code, including a user cancellation, is reported as a failure with no message
        // resource.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            purchaseListener.onPurchaseFailed(null)
            return@launch
        }
        if (!purchases.isNullOrEmpty()) {
            processPurchasesWithCallback(purchases)
            return@launch
        }
        // A deferred plan change produces no new purchase, only a history record.
        val upcomingPlanRecord = getUpcomingPlanIfExists()
        if (upcomingPlanRecord == null) {
            purchaseListener.onPurchaseFailed(null)
            return@launch
        }
        // The upcoming plan is cached and its first send attempt finishes before the listener is
        // told; any retries run in the background.
        cacheAndSendUpcomingPlanChange(upcomingPlanRecord)
        purchaseListener.onPlanChangeScheduled(upcomingPlanRecord.products.first())
    }

    /**
     * Processes all purchases.
     * @param purchases [MutableList] of [Purchase] - purchases which should be processed.
     */
    internal suspend fun processPurchasesWithCallback(purchases: MutableList<Purchase>) {
        // Purchases are handled one after another, so a slow server send delays the callbacks for
        // the purchases after it.
        purchases.forEach {
            handlePurchaseWithCallBack(it)
        }
    }

    /**
     * Process purchase - send it to server and notify or [onPlanActivated] or [onPurchaseItemFailed].
     */
    private suspend fun handlePurchaseWithCallBack(purchase: Purchase) {
        LogUtils.log(purchase.developerPayload, BillingManager::class)
        // Any state other than PURCHASED, such as a pending payment, is reported as a failure for
        // the purchase's first product, and nothing is sent to the server.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            purchaseListener.onPurchaseItemFailed(
                purchase.products.first(),
                R.string.error_purchase_item_failed
            )
            return
        }
        val sendResponse = sendPurchaseToServer(purchase)
        if (sendResponse is UiResponse.Success) {
            purchaseListener.onPlanActivated(purchase)
            return
        }
        LogUtils.log("Starting resend purchase retry policy", BillingManager::class)
        // startRetry returns at once, so the failure below is reported even if a later retry
        // succeeds.
        RetryPolicy().startRetry { sendPurchaseToServer(purchase) is UiResponse.Success }
        purchaseListener.onPurchaseItemFailed(
            purchase.products.first(),
            R.string.error_failed_to_send_purchased_item
        )
    }

    /**
     * Save and send to server billing information about upcoming plan change.
     */
    internal suspend fun cacheAndSendUpcomingPlanChange(upcomingPlanRecord: PurchaseHistoryRecord) {
        LogUtils.log("Processing upcoming plan change", BillingManager::class)
        val currentAccount = accountPreference.getCurrentAccount() ?: return
        val upcomingPlanGoogleId = upcomingPlanRecord.products.first()
        // The id is stored before the send so that checkAndSendPendingPurchases can resend it
        // later if every attempt fails; sendUpcomingPlanChangeToServer clears it on success.
        currentAccount.pendingToSendUpcomingPlanGoogleId = upcomingPlanRecord.products.first()
        startSendUpcomingPlanAttempts(currentAccount.accountId, upcomingPlanGoogleId)
    }

    /**
     * Starting to send upcoming plan information to the server.
     */
    private suspend fun startSendUpcomingPlanAttempts(
        accountId: String,
        upcomingPlanGoogleId: String
    ) {
        // The account id captured here is passed to every attempt, which lets
        // sendUpcomingPlanChangeToServer refuse sends once another account becomes current.
        val sendResponse =
            sendUpcomingPlanChangeToServer(accountId, upcomingPlanGoogleId)
        if (sendResponse !is UiResponse.Success) {
            LogUtils.log("Starting resend upcoming plan change retry policy", BillingManager::class)
            RetryPolicy().startRetry {
                sendUpcomingPlanChangeToServer(
                    accountId,
                    upcomingPlanGoogleId
                ) is UiResponse.Success
            }
        }
    }

    /**
     * Method for sending upcoming plan info to server.
     */
    internal suspend fun sendUpcomingPlanChangeToServer(
        accountId: String,
        upcomingPlanGoogleId: String
    ): UiResponse<Unit> {
        LogUtils.log("Try to send upcoming plan change to server", BillingManager::class)
        // A retry started for one account returns Failure without calling the server after the
        // user switches to another account.
        if (settings.currentAccountId != accountId) {
            return UiResponse.Failure()
        }
        val sendResponse = AccountManager(application)
            .sendUpcomingPlanChangeToServer(upcomingPlanGoogleId)
        if (sendResponse is UiResponse.Success) {
            // The pending id is cleared on the account with the given id rather than on whichever
            // account is current.
            accountPreference.getAccount(accountId).pendingToSendUpcomingPlanGoogleId =
                null
        }
        return sendResponse
    }

    private suspend fun restorePurchase(purchase: Purchase): UiResponse<Unit> {
        LogUtils.log(purchase.developerPayload, BillingManager::class)
        // Here a non-purchased item fails the whole restore with the no-item message, unlike
        // handlePurchaseWithCallBack, which reports it to the listener.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return UiResponse.Failure(R.string.error_no_item_purchased)
        }
        val sendResponse = sendPurchaseToServer(purchase)
        if (sendResponse !is UiResponse.Success) {
            LogUtils.log("Starting resend purchase retry policy", BillingManager::class)
            RetryPolicy().startRetry { sendPurchaseToServer(purchase) is UiResponse.Success }
        }
        // The result of the first attempt is returned; background retries do not change what
        // restorePurchases sees.
        return sendResponse
    }

    /**
     * Resends a purchased but not yet acknowledged [purchase] to server.
     * Method don't handle user account warnings.
     */
    private suspend fun checkAndResendPurchase(purchase: Purchase) {
        LogUtils.log("Try to resend purchase retry policy", BillingManager::class)
        // Acknowledged purchases are treated as already synchronized with the server, and
        // purchases not in the PURCHASED state are left alone.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged) {
            return
        }

        val sendResponse = sendPurchaseToServer(purchase)
        if (sendResponse !is UiResponse.Success) {
            LogUtils.log("Starting resend purchase retry policy", BillingManager::class)
            RetryPolicy().startRetry { sendPurchaseToServer(purchase) is UiResponse.Success }
        }
    }

    /**
     * Send purchased information to server.
     */
    internal suspend fun sendPurchaseToServer(purchase: Purchase): UiResponse<Unit> {
        LogUtils.log("Try to send purchase to server", BillingManager::class)
        // Any non-success from AccountManager is replaced by a Failure with a fixed message
        // resource, so callers never see the server's own error.
        val sendResponse = AccountManager(application).sendPurchaseToServer(purchase)
        if (sendResponse is UiResponse.Success) {
            return sendResponse
        }
        return UiResponse.Failure(R.string.error_failed_to_send_purchased_item)
    }

    /**
     * Method to establish connection with billing service.
     */
    internal suspend fun connectToBillingService(): UiResponse<Unit> {
        // A ready client returns at once without logging or touching the continuation list.
        if (billingClient.isReady) {
            return UiResponse.Success(Unit)
        }

        LogUtils.log("Trying to connect to billing service", BillingManager::class)
        // The continuation is registered and startConnection is called inside the Main context;
        // the caller stays suspended until onBillingSetupFinished resumes it. No timeout is
        // applied here.
        return withContext(Dispatchers.Main) {
            suspendCoroutine {
                serviceConnectionListener.waitingContinuations.add(it)
                billingClient.startConnection(serviceConnectionListener)
            }
        }
    }

    /**
     * Method for retrieving productDetails by productIds.
     * Use when billingClient is connected.
     */
    internal suspend fun getProductDetailsListWithoutConnectionCheck(
        productIds: List<String>
    ): UiResponse<List<ProductDetails>> {
        // The caller must already hold a ready connection, since this method performs no
        // connection check.
        val getProductDetailsResponse = billingClient.queryProductDetailsBySuspend(
            buildQueryProductDetailsParams(productIds.mapToProductList())
        )
        val billingResult = getProductDetailsResponse.billingResult
        val productDetailsList = getProductDetailsResponse.list
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            LogUtils.log(
                "Get productDetails failed. response code: ${billingResult.responseCode} " +
                        "debugMessage: ${billingResult.debugMessage}",
                BillingManager::class
            )
            return UiResponse.Failure(R.string.error_get_product_details_failed)
        }
        // An OK response with no details is still a failure, with its own message, so callers that
        // receive Success always get a non-empty list.
        if (productDetailsList.isEmpty()) {
            LogUtils.log("No productDetails available", BillingManager::class)
            return UiResponse.Failure(R.string.error_no_product_details_available)
        }
        LogUtils.log(
            "Get product details succeeded. Products: ${productDetailsList.joinToString { "[productId: ${it.productId}, planId: ${it.subscriptionOfferDetails?.get(0)?.basePlanId}] " }}",
            BillingManager::class
        )
        return UiResponse.Success(data = productDetailsList)
    }

    /**
     * Method to get active purchases list.
     */
    internal suspend fun getPurchasedSubscriptions(): UiResponse<List<Purchase>> {
        LogUtils.log("Trying to get purchased items", BillingManager::class)
        val getPurchasesResponse = billingClient.queryPurchasesBySuspend()
        // An OK response with an empty list is returned as Success with no items; callers decide
        // whether that is an error.
        if (getPurchasesResponse.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            LogUtils.log(
                "Get purchased items failed. responseCode = ${getPurchasesResponse.billingResult.responseCode}",
                BillingManager::class
            )
            return UiResponse.Failure(R.string.error_get_purchased_items_failed)
        }
        LogUtils.log(
            "Get purchased items succeeded. Purchases count: ${getPurchasesResponse.list.size}",
            BillingManager::class
        )
        return UiResponse.Success(getPurchasesResponse.list)
    }

    /**
     * Method to get purchased subscriptions history.
     */
    internal suspend fun getPurchasedSubscriptionsHistory(): UiResponse<List<PurchaseHistoryRecord>> {
        val response =
            billingClient.queryPurchaseHistoryBySuspend()
        LogUtils.log("Try to get purchased subscription history. result = $response", BillingManager::class)
        // A failed history query is logged with its code and debug message and reported with the
        // same message resource as a failed product details query.
        if (response.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            LogUtils.log(
                "Get purchased subscriptions history failed. response code: ${response.billingResult.responseCode} " +
                        "debugMessage: ${response.billingResult.debugMessage}",
                BillingManager::class
            )
            return UiResponse.Failure(R.string.error_get_product_details_failed)
        }
        return UiResponse.Success(response.list)
    }

    /**
     * Check if purchased subscriptions history contains purchase records, which currently isn't purchased.
     * It means that this records are upcoming changed plans.
     */
    internal suspend fun getUpcomingPlanIfExists(): PurchaseHistoryRecord? {
        LogUtils.log(
            "Try to get upcoming plan if exist.",            BillingManager::class
        )
        // A failed history query, missing data, no current account or an empty history each yield
        // null, which callers treat as no upcoming plan.
        val subscriptionsHistoryResponse =
            getPurchasedSubscriptionsHistory() as? UiResponse.Success ?: return null
        val historyList = subscriptionsHistoryResponse.data ?: return null
        val currentAccount = accountPreference.getCurrentAccount()
            ?: return null
        val currentPlanId = currentAccount.subscriptionGooglePlanId
        // Only the first record returned by the history query is examined.
        val actualPlanRecord = historyList.firstOrNull() ?: return null
        // The record's first product is compared with the account's current plan id. For example,
        // a current plan A with first record B returns B, and an account with no plan id returns
        // any first record, since null never equals a product id.
        if (actualPlanRecord.products.first() != currentPlanId) {
            return actualPlanRecord
        }
        return null
    }

    /**
     * Checks only the settings account id, while other methods also need the account preference
     * object to hold a current account.
     */
    internal fun isSignedIn(): Boolean = settings.currentAccountId != null

    /**
     * Each call site creates a new instance, so retry and delay state is never shared between
     * retry runs.
     */
    internal class RetryPolicy {
        val maxRetryCount = 3
        /**
         * Doubles after each failed attempt, so the waits before attempts one to three are 500,
         * 1000 and 2000 ms, 3500 ms in total.
         */
        var delay = 500L
        var retry = 1

        /**
         * Runs [task] until it reports success or [maxRetryCount] attempts are used up.
         */
        fun startRetry(task: suspend CoroutineScope.() -> Boolean) {
            // The loop runs in its own IO scope with no handle returned, so it cannot be cancelled
            // from here and outlives the caller; after the third failure it stops without
            // reporting anything.
            CoroutineScope(Dispatchers.IO).launch {
                while (retry <= maxRetryCount) {
                    // The delay comes before the first attempt, because every caller has already
                    // made one failed send before starting the policy.
                    delay(delay)
                    if (task()) {
                        return@launch
                    }
                    retry++
                    delay *= 2
                }
            }
        }
    }
}
