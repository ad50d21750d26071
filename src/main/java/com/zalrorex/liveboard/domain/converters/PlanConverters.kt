/*
 * Builds domain plans by pairing backend plan DTOs with Google Play product details that share a
 * product id. The list converter also groups the plans by plan group reference. Both public entry
 * points treat a null or empty purchase history as trial eligibility and hand off to the private
 * toPlan. That function takes price, currency and billing period from the standard pricing phase
 * and falls back to a default trial period. Feature icons are Base64-decoded into UTF-8 strings
 * along the way.
 */
package com.zalrorex.liveboard.domain.converters

import android.util.Base64

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.zalrorex.liveboard.domain.data.Plan
import com.zalrorex.liveboard.domain.data.PlanFeature
import com.zalrorex.liveboard.domain.data.PlanGroup
import com.zalrorex.liveboard.domain.extensions.standardPricingPhase
import com.zalrorex.liveboard.domain.extensions.trialPeriod
import com.zalrorex.liveboard.network.data.PlanDto
import com.zalrorex.liveboard.network.data.PlanFeatureDto

import java.nio.charset.StandardCharsets

/**
 * ISO 8601 duration, the same form as Play billing periods, used when the product details give a
 * null or empty trial period.
 */
private const val DEFAULT_TRIAL_PERIOD = "P2W"

/**
 * Converts all plan DTOs and matching Product Details objects to domain [PlanGroup] list.
 *
 * @param productDetailsList List of product details obtained with the request to Google Play
 * @param planDtoList List of base plans
 * @param purchasedHistory list of current and past Google Play subscriptions
 * @return list of organized [PlanGroup] objects
 */
fun convertToPlanGroupList(
    productDetailsList: List<ProductDetails>,
    planDtoList: List<PlanDto>,
    purchasedHistory: List<PurchaseHistoryRecord>?,
): List<PlanGroup> {
    // A single past or current subscription disables the trial for every plan in the result, and a
    // null history counts as no purchases.
    val canActivateTrial = purchasedHistory.isNullOrEmpty()

    // groupBy keeps groups, and the DTOs inside each group, in the order they first appear in
    // planDtoList, so the output follows that order.
    return planDtoList.groupBy {
        it.planGroupReference // group by plan group reference
    }.mapNotNull { (groupReference, planDtoList) ->
        val planList = planDtoList.mapNotNull { planDto ->
            val productDetails = productDetailsList.find {
                // DTOs with no Play product of the same id are dropped without error, and if
                // product ids repeat the first match wins.
                it.productId == planDto.googleProductId
            } ?: return@mapNotNull null

            planDto.toPlan(canActivateTrial, productDetails)
        }.takeIf { it.isNotEmpty() } ?: return@mapNotNull null

        // Only reached when at least one plan matched, because a group whose plans all fail to
        // match returns null above and is left out.
        PlanGroup(
            id = groupReference,
            plans = planList,
        )
    }
}

private fun PlanDto.toPlan(
    canActivateTrial: Boolean,
    productDetails: ProductDetails
) = Plan(
    id = id,
    name = name,
    description = description,
    basePlanId = basePlanId,
    features = features.map { it.toPlanFeature() },
    isRecommended = isRecommended,
    productId = productDetails.productId,
    priceWithCode = productDetails.standardPricingPhase.formattedPrice,
    price = productDetails.standardPricingPhase.priceAmountMicros,
    period = productDetails.standardPricingPhase.billingPeriod,
    trialPeriod = productDetails.trialPeriod.let { if (it.isNullOrEmpty()) DEFAULT_TRIAL_PERIOD else it },
    canActivateTrial = canActivateTrial,
    outsidePaymentLink = paymentLink.takeIf {
        // The link is kept only when the DTO's currency list contains the Play price's currency
        // code, and a null list gives no link. For example, with currencies USD and EUR, a EUR
        // price keeps the link and a GBP price drops it.
        currencies?.contains(productDetails.standardPricingPhase.priceCurrencyCode) == true
    }
)

/**
 * Converts a single DTO using the same trial rule and product matching as the list converter,
 * returning null when no Play product matches.
 */
fun PlanDto.toPlan(
    productDetailsList: List<ProductDetails>,
    purchasedHistory: List<PurchaseHistoryRecord>?,
): Plan? {
    val canActivateTrial = purchasedHistory.isNullOrEmpty()
    val productDetails = productDetailsList.find {
        it.productId == googleProductId
    } ?: return null

    return toPlan(
        canActivateTrial = canActivateTrial,
        productDetails = productDetails,
    )
}

private fun PlanFeatureDto.toPlanFeature(): PlanFeature {
    // Base64.decode throws IllegalArgumentException on malformed input, and that exception escapes
    // the whole plan or group conversion.
    return PlanFeature(
        // the icon arrives Base64-encoded
        icon = String(Base64.decode(icon.toByteArray(Charsets.UTF_8), Base64.DEFAULT), StandardCharsets.UTF_8),
        text = text,
        showNew = showNew,
        showComingSoon = showComingSoon,
    )

}
