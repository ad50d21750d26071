/*
 * A function object that attaches the given subscription update parameters to whatever
 * BillingFlowParams builder it is applied to.
 */
package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.BillingFlowParams

internal class FlowParamsBuilderAction(
    private val updateParams: BillingFlowParams.SubscriptionUpdateParams
) : (BillingFlowParams.Builder) -> Unit {
    override fun invoke(builder: BillingFlowParams.Builder) {
        builder.setSubscriptionUpdateParams(updateParams)
    }
}
