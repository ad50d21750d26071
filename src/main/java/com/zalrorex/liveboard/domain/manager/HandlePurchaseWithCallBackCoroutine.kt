/*
 * Sends one purchase to the server through BillingManager and returns true only when that call
 * yields UiResponse.Success.
 */
package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.Purchase

internal class HandlePurchaseWithCallBackCoroutine(
    private val manager: BillingManager,
    private val purchase: Purchase
) {
    suspend   operator fun invoke(): Boolean {
        val response = manager.sendPurchaseToServer(purchase)
        return response is UiResponse.Success
    }

}
