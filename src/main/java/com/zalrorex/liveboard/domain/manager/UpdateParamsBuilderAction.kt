/*
 * Fills a subscription-update builder with the current purchase's token as the old purchase and
 * with the given replacement mode, so the resulting billing flow replaces that subscription.
 */
package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase

internal class UpdateParamsBuilderAction(
    private val currentPurchase: Purchase,
    private val replacementMode: Int
) : (BillingFlowParams.SubscriptionUpdateParams.Builder) -> Unit {
    override fun invoke(builder: BillingFlowParams.SubscriptionUpdateParams.Builder) {
        builder.setOldPurchaseToken(currentPurchase.purchaseToken)
        builder.setSubscriptionReplacementMode(replacementMode)
    }
}
