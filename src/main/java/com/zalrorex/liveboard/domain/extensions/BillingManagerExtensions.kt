/*
 * Adapts the Play Billing client for subscriptions by building query and billing-flow parameter
 * objects, and by turning callback-based queries into suspend functions that return a billing
 * result paired with a list. Product IDs go through mapToProductList and
 * buildQueryProductDetailsParams into queryProductDetailsBySuspend. The returned ProductDetails
 * feed the pricing and trial properties and buildDefaultBillingFlowParams, which attaches an offer
 * token for launching a purchase. The builders default the product type to subscriptions. The
 * offer accessors assume subscriptionOfferDetails is non-null.
 */
package com.zalrorex.liveboard.domain.extensions

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// we take the last offer object
val ProductDetails.standardPricingPhase: ProductDetails.PricingPhase
    get() = subscriptionOfferDetails!!.last().pricingPhases.pricingPhaseList.first()


/**
 * Gives the billing period of the first phase of the trial offer, or null when no offer carries an
 * offerId.
 */
val ProductDetails.trialPeriod: String?
    get() = trialPricingPhases?.let { it.pricingPhaseList.first().billingPeriod }

/**
 * Returns the phases of the first offer whose offerId is non-null, or null if there is none; the
 * !! throws when the product has no subscription offers, as with a one-time product.
 */
val ProductDetails.trialPricingPhases
    get() = subscriptionOfferDetails!!.firstOrNull { it.offerId != null }?.pricingPhases

/**
 * Takes the token of the first offer, and this token is what gets sent in the billing flow params.
 */
private val ProductDetails.offerToken: String get() = subscriptionOfferDetails!!.first().offerToken

/**
 * Turns each ID into a subscription product entry, ready to pass to
 * buildQueryProductDetailsParams(list).
 */
fun List<String>.mapToProductList() = map { buildQueryProductDetailsParams(it) }


/**
 * Suspends until the callback delivers the current subscription purchases, then resumes once with
 * the result.
 */
suspend fun BillingClient.queryPurchasesBySuspend(): Result<Purchase> =
    suspendCoroutine { continuation ->
        queryPurchasesAsync(buildQueryPurchasesParams()) { billingResult, purchases ->
            continuation.resume(Result(billingResult, purchases))
        }
    }

suspend fun BillingClient.queryProductDetailsBySuspend(
    params: QueryProductDetailsParams
): Result<ProductDetails> =
    suspendCoroutine { continuation ->
        queryProductDetailsAsync(
            params
        ) { billingResult, productDetailsResult ->
            continuation.resume(
                Result(
                    billingResult,
                    productDetailsResult.productDetailsList

                )
            )
        }
    }


/**
 * Rebuilds each current subscription purchase as a PurchaseHistoryRecord from its original JSON
 * and signature.
 */
suspend fun BillingClient.queryPurchaseHistoryBySuspend(): Result<PurchaseHistoryRecord> =
    suspendCoroutine { continuation ->
        queryPurchasesAsync(buildQueryPurchasesParams()) { billingResult, purchases ->
            continuation.resume(
                Result(
                    billingResult,

                    purchases.map {
                        PurchaseHistoryRecord(
                            it.originalJson,
                            it.signature
                        )
                    }
                )
            )
        }
    }


private fun buildQueryProductDetailsParams(
    productId: String,
    productType: String = BillingClient.ProductType.SUBS
): QueryProductDetailsParams.Product = QueryProductDetailsParams.Product.newBuilder()
    .setProductId(productId)
    .setProductType(productType)
    .build()


private fun buildQueryPurchasesParams(
    productType: String = BillingClient.ProductType.SUBS
): QueryPurchasesParams = QueryPurchasesParams
    .newBuilder()
    .setProductType(productType)
    .build()

private fun buildQueryPurchaseHistoryParams(
    productType: String = BillingClient.ProductType.SUBS
): QueryPurchaseHistoryParams = QueryPurchaseHistoryParams
    .newBuilder()
    .setProductType(productType)
    .build()


fun buildQueryProductDetailsParams(
    productList: List<QueryProductDetailsParams.Product>
): QueryProductDetailsParams = QueryProductDetailsParams.newBuilder()
    .setProductList(productList)
    .build()

private fun buildBillingFlowParams(block: BillingFlowParams.Builder.() -> Unit): BillingFlowParams =
    BillingFlowParams.newBuilder()
        .apply(block)
        .build()


/**
 * Sets the product details params before block runs, so block can add further options such as
 * subscription update params.
 */
fun buildDefaultBillingFlowParams(
    productDetails: ProductDetails,
    block: BillingFlowParams.Builder.() -> Unit = {}
): BillingFlowParams =
    buildBillingFlowParams {
        setProductDetailsParamsList(productDetails.toProductDetailsParamsList())
        block()
    }

fun buildBillingFlowSubscriptionUpdateParams(
    block: BillingFlowParams.SubscriptionUpdateParams.Builder.() -> Unit
): BillingFlowParams.SubscriptionUpdateParams =
    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
        .apply(block)
        .build()

private fun ProductDetails.toProductDetailsParamsList() = listOf(
    buildBillingFlowProductDetailsParams(this, offerToken)
)

private fun buildBillingFlowProductDetailsParams(
    productDetails: ProductDetails,
    offerToken: String
):
        BillingFlowParams.ProductDetailsParams =
    BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(productDetails)
        .setOfferToken(offerToken)
        .build()
