/*
 * A purchasable plan; Serializable so it can travel as an Intent extra.
 */
package com.zalrorex.liveboard.network.data

import java.io.Serializable

class Subscription(val sku: String, val name: String, val price: String, val period: String, val features: List<String>) :
    Serializable {


}
