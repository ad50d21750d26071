/*
 * Describes a subscription offer for display, with price, period and trial period as plain
 * strings. It is Serializable, so it can be passed whole.
 */
package com.zalrorex.liveboard.domain.data

import java.io.Serializable

class Subscription(
    val sku: String, //google product id
    val name: String,
    val price: String,
    val period: String,
    val trialPeriod: String,
    val canActivateTrial: Boolean,
    val features: List<String>
) : Serializable
