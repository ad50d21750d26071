/*
 * Returns the response from getPurchasedSubscriptionsHistory unchanged, typed as a list of history
 * records.
 */
package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.PurchaseHistoryRecord

suspend fun BillingManager.fetchPurchaseHistory(): UiResponse<List<PurchaseHistoryRecord>> {
    return getPurchasedSubscriptionsHistory()
}
