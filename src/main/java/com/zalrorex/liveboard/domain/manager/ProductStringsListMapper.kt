/*
 * Maps each ProductDetails to its product ID, for example as a joinToString transform.
 */
package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.ProductDetails

internal object ProductStringsListMapper:(ProductDetails)->CharSequence {
    override fun invoke(it: ProductDetails): CharSequence {
        return it.productId
    }
}
