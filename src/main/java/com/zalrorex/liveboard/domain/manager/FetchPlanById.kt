/*
 * Builds a plan by fetching product details and purchase history concurrently. It returns the
 * first non-success response as it is, or else wraps the converted plan in UiResponse.Success.
 */
package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.ProductDetails
import com.zalrorex.liveboard.domain.converters.toPlan
import com.zalrorex.liveboard.network.data.PlanDto
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun BillingManager.fetchPlanById(
    planDto: PlanDto,
    productIds: List<String>
): UiResponse<Any?> = coroutineScope {
    // Both requests start before either is awaited, so they run concurrently within this scope.
    val productDetailsResult = async { fetchProductDetails(productIds) }
    val purchaseHistoryResult = async { fetchPurchaseHistory() }

    val productDetailsRes = productDetailsResult.await()
    val purchaseHistoryRes = purchaseHistoryResult.await()

    // A product-details failure is returned ahead of a history failure, even when both fail.
    if (productDetailsRes !is UiResponse.Success) {
        return@coroutineScope productDetailsRes
    }

    if (purchaseHistoryRes !is UiResponse.Success) {
        return@coroutineScope purchaseHistoryRes
    }

    val plan = planDto.toPlan(
        productDetailsRes.data as List<ProductDetails>,
        purchaseHistoryRes.data
    )
    UiResponse.Success(plan)
}
