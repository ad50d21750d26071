/*
 * Handles a purchase-update result from the billing library by branching on its response code and
 * reporting the outcome to BillingManager's purchaseListener. New purchases go to
 * processPurchasesWithCallback. An OK result with none is checked for an upcoming plan change. An
 * already-owned item reloads and processes the purchased subscriptions. Every other code reports a
 * failure with a matching string resource.
 */
package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.LogUtils

internal class HandlePurchaseUpdateCoroutine(
    private val billingResult: BillingResult,
    private val purchases: List<Purchase>?,
    private val manager: BillingManager
) {
    suspend operator fun invoke() {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                // An OK result with null or empty purchases is not processed; it is routed to the
                // upcoming-plan lookup instead.
                if (purchases == null || purchases.isEmpty()) {
                    handleRecord(manager.getUpcomingPlanIfExists())
                } else {
                    // Each purchase's product list is appended and followed by a comma, so two
                    // purchases give "[a], [b], ". The string is used only for logging.
                    val purchaseIDs = purchases.fold(StringBuilder()) { stringBuilder, purchase ->
                        stringBuilder.append(purchase.products)
                        stringBuilder.append(", ")
                    }

                    LogUtils.log(
                        "New Items purchased IDs: $purchaseIDs",
                        BillingManager::class
                    )
                    manager.processPurchasesWithCallback(purchases.toMutableList())
                }
            }

            BillingResponseCode.USER_CANCELED -> {
                LogUtils.log("User canceled", BillingManager::class)
                // A cancellation passes null instead of an error string resource.
                manager.purchaseListener.onPurchaseFailed(null)
            }

            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                LogUtils.log("Item is already owned", BillingManager::class)
                handleResponse(manager.getPurchasedSubscriptions())
            }

            BillingResponseCode.ITEM_UNAVAILABLE -> {
                LogUtils.log(
                    "Requested product is not available for purchase",
                    BillingManager::class
                )
                manager.purchaseListener.onPurchaseFailed(R.string.error_purchase_item_not_available)
            } // Requested product is not available for purchase

            else -> {
                LogUtils.log(
                    "Purchase update failed: responseCode = ${billingResult.responseCode}, debugMessage: ${billingResult.debugMessage}",
                    BillingManager::class
                )
                manager.purchaseListener.onPurchaseFailed(R.string.error_unknown)
            }
        }
    }

    /**
     * A null record means no upcoming plan was found and is reported as no item purchased.
     * Otherwise the change is cached and sent, and the listener receives the record's first
     * product ID.
     */
    private suspend fun handleRecord(record: PurchaseHistoryRecord?) {
        if (record == null) {
            LogUtils.log("No Item purchased", BillingManager::class)
            manager.purchaseListener.onPurchaseFailed(R.string.error_no_item_purchased)
        } else {
            manager.cacheAndSendUpcomingPlanChange(record)
            manager.purchaseListener.onPlanChangeScheduled(record.products.first())
        }
    }

    /**
     * A response that is neither Failure nor Success produces no listener call.
     */
    private suspend fun handleResponse(response: UiResponse<*>) {
        if (response is UiResponse.Failure) manager.purchaseListener.onPurchaseFailed(response.errorStringRes)
        else if (response is UiResponse.Success<*>) {
            manager.processPurchasesWithCallback(response.data as MutableList<Purchase>)
        }
    }
}
