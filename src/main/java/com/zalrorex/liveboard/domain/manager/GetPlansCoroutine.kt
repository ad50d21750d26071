/*
 * Builds the plan-group list by fetching product details and purchase history from BillingManager
 * in parallel, then merging both with the server plan list through convertToPlanGroupList. It runs
 * as an extension on a CoroutineScope, so both async fetches are children of the caller's scope.
 */
package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.ProductDetails
import com.zalrorex.liveboard.domain.converters.convertToPlanGroupList
import com.zalrorex.liveboard.network.data.PlanDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class GetPlansCoroutine(
    private val planDtoList: List<PlanDto>,
    private val manager: BillingManager,
    private val productIds: List<String>
) {
    suspend operator fun CoroutineScope.invoke(): UiResponse<*> {
        val productDetailsDeferred =
            async { manager.fetchProductDetails(productIds) }
        val purchaseHistoryDeferred =
            async { manager.fetchPurchaseHistory() }
        // Both results are awaited before either is checked, so a failed product fetch still waits
        // for the history fetch, and a product-detail failure is returned ahead of a history
        // failure.
        val productDetailsResponse = productDetailsDeferred.await()
        val purchasesResponse = purchaseHistoryDeferred.await()
        if (productDetailsResponse !is UiResponse.Success) return productDetailsResponse
        if (purchasesResponse !is UiResponse.Success) return purchasesResponse
        val productDetailsList = productDetailsResponse.data as List<ProductDetails>
        val purchaseHistoryRecords = purchasesResponse.data
        return UiResponse.Success(
            convertToPlanGroupList(
                productDetailsList, planDtoList, purchaseHistoryRecords
            )
        )
    }

}
