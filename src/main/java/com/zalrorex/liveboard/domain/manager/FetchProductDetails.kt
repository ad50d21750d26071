/*
 * Passes the product id list to getProductDetailsList and returns its response unchanged.
 */
package com.zalrorex.liveboard.domain.manager

suspend fun BillingManager.fetchProductDetails(
    productIds: List<String>
): UiResponse<Any?> {
    return getProductDetailsList(productIds)
}
