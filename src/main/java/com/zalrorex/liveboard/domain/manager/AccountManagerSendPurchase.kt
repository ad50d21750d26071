/*
 * Reports a Play Billing purchase to the server and wraps the outcome in a UiResponse. On failure
 * the response carries the server's message resource, or a generic purchase error when there is
 * none.
 */
package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.Purchase
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils

suspend fun AccountManager.sendPurchaseToServerRequest(purchase: Purchase): UiResponse<Unit> {
    LogUtils.log("Trying to send purchase. product: ${purchase.products.first()}", AccountManager::class.java)
    return when (val response = accountClient.sendPurchasedItem(purchase)) {
        is Success -> {
            LogUtils.log("Purchase has been sent.", AccountManager::class.java)
            // The server's reply carries the updated account, which is applied before success is
            // reported.
            applyAccountDto(response.data)
            UiResponse.Success(Unit)
        }
        is Failure -> {
            LogUtils.log("Failed to sent purchase. ${response.error}", AccountManager::class.java)
            UiResponse.Failure(response.error.msgRes ?: R.string.error_failed_to_sent_purchased_item)
        }
    }
}
