package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.Purchase

/**
 * True only when sending the purchase to the server returns UiResponse.Success; any other response
 * gives false.
 */
private suspend fun BillingManager.restorePurchaseSucceeded(purchase: Purchase) =
    sendPurchaseToServer(purchase) is UiResponse.Success
