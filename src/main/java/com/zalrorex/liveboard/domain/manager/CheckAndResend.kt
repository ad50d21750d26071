/*
 * Sends a purchase to the server and returns true only when the response is UiResponse.Success.
 */
package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.Purchase

suspend fun BillingManager.checkAndResend(purchase: Purchase): Boolean {
    return when (sendPurchaseToServer(purchase)) {
        is UiResponse.Success -> true
        else -> false
    }
}
