/*
 * Fetches Play product details for the given IDs through BillingManager, but only after the user
 * is confirmed signed in and the billing service connection reports success.
 */
package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.ProductDetails
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.LogUtils

internal class GetProductDetailsListCoroutine(
    private val productIds: List<String>,
    private val manager: BillingManager,
) {

    suspend operator fun invoke(): UiResponse<*> {
        LogUtils.log(
            msg = "Trying to get product details list. productIds: $productIds",
            classType = BillingManager::class
        )

        // Without a signed-in account, the call fails with the account-required string before any
        // billing connection is attempted.
        if (!manager.isSignedIn()) {
            LogUtils.logException(manager.unauthorizedUserException)
            return UiResponse.Failure(R.string.error_account_required)
        }
        val connectionResponse = manager.connectToBillingService()
        if (connectionResponse !is UiResponse.Success)
            return connectionResponse

        // The connection was just established above, which is why the variant without its own
        // connection check is used.
        val response = manager.getProductDetailsListWithoutConnectionCheck(productIds)
        if (response !is UiResponse.Success)
            return response
        return UiResponse.Success(response.data as List<ProductDetails>)

    }
}
