/*
 * Stands in for the billing library's client so that purchase flows can run without a store app.
 * install reaches into the app's billing manager by reflection, keeps its purchase listener and
 * puts this store in place of its client. Queries answer at once with OK, listing the fixed
 * products and the purchases handed over so far. launchBillingFlow only counts calls, and a
 * purchase exists only once the test calls buy, which records it as owned and pushes it to the
 * app's listener. install must run before buy, because buy uses the listener that install sets.
 */
package com.zalrorex.liveboard.plans

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ExternalOfferAvailabilityListener
import com.android.billingclient.api.ExternalOfferInformationDialogListener
import com.android.billingclient.api.ExternalOfferReportingDetailsListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.zalrorex.liveboard.domain.BillingTaskExecutor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Google Play's side of billing, which this machine lacks (the served library finds no Play Store
 * here and answers BILLING_UNAVAILABLE): the test plays it. It takes the place of the library's
 * client inside the app's BillingManager, lists the products the test puts in the store and owns
 * no purchase until the test hands one to the app's purchase listener with [buy].
 */
class PlayStore(private val products: List<ProductDetails>) : BillingClient() {
    /**
     * Set by install; calling buy on a store made without install throws, since this lateinit is
     * unset.
     */
    private lateinit var purchasesListener: PurchasesUpdatedListener
    /**
     * Every bought purchase, in order. queryPurchasesAsync returns them, so a later restore finds
     * them; acknowledging or consuming removes none.
     */
    private val owned = mutableListOf<Purchase>()
    /**
     * Flipped by startConnection and endConnection; isReady and getConnectionState only report it.
     */
    private var connected = false
    /**
     * Counts the billing flows the app started. Tests wait for it before calling buy, so the app
     * is at the point where it expects a purchase.
     */
    var flowsLaunched = 0
        private set

    /**
     * The store gives this OK result for every request that it answers.
     */
    private fun ok() = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()

    /** The user completes the purchase in Play's sheet: Play tells the app's purchase listener. */
    fun buy(productId: String, token: String = "token-$productId"): Purchase {
        // The order id is GPA. followed by the token, and the default token comes from the product
        // id, e.g. token-liveboard.pro.monthly. A test can pass a token stored for another user
        // instead.
        val purchase = Purchase(JSONObject().put("orderId", "GPA.$token").put("packageName", "com.zalrorex.liveboard")
            .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("purchaseToken", token).put("acknowledged", false).put("autoRenewing", true).toString(), "signature")
        // The purchase is recorded before the listener runs, so a purchase query made while
        // handling the update already sees it.
        owned += purchase
        purchasesListener.onPurchasesUpdated(ok(), mutableListOf(purchase))
        return purchase
    }

    override fun startConnection(listener: BillingClientStateListener) {
        connected = true
        // Setup finishes inside startConnection itself, so the app's setup callback runs on the
        // thread that asked to connect.
        listener.onBillingSetupFinished(ok())
    }
    override fun isReady() = connected
    override fun endConnection() { connected = false }
    override fun getConnectionState() = if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // Every query gets all products, whatever the params ask for, with an empty list of
        // products that were not fetched.
        listener.onProductDetailsResponse(ok(), QueryProductDetailsResult.create(products, emptyList()))
    }
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok(), owned.toList())
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        flowsLaunched++
        return ok()
    }

    /**
     * Acknowledge and consume succeed at once and change nothing stored here.
     */
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = listener.onAcknowledgePurchaseResponse(ok())
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = listener.onConsumeResponse(ok(), params.purchaseToken)
    override fun isFeatureSupported(feature: String) = ok()
    override fun showInAppMessages(activity: Activity, params: InAppMessageParams, listener: InAppMessageResponseListener) = ok()
    /**
     * The async methods from here on never call their listeners; the others in this block answer
     * OK.
     */
    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) = Unit
    override fun isAlternativeBillingOnlyAvailableAsync(listener: AlternativeBillingOnlyAvailabilityListener) = Unit
    override fun createAlternativeBillingOnlyReportingDetailsAsync(listener: AlternativeBillingOnlyReportingDetailsListener) = Unit
    override fun showAlternativeBillingOnlyInformationDialog(activity: Activity, listener: AlternativeBillingOnlyInformationDialogListener) = ok()
    override fun isExternalOfferAvailableAsync(listener: ExternalOfferAvailabilityListener) = Unit
    override fun createExternalOfferReportingDetailsAsync(listener: ExternalOfferReportingDetailsListener) = Unit
    override fun showExternalOfferInformationDialog(activity: Activity, listener: ExternalOfferInformationDialogListener) = ok()

    companion object {
        /** A subscription as the Play Console lists it: one base plan with its price, and a free-trial offer. */
        fun subscription(productId: String, basePlanId: String, micros: Long, price: String, period: String): ProductDetails {
            // One pricing phase in USD. Amounts are in micros, so 9_990_000 is 9.99.
            fun phase(amount: Long, text: String, billingPeriod: String) = JSONObject().put("billingPeriod", billingPeriod)
                .put("priceCurrencyCode", "USD").put("formattedPrice", text).put("priceAmountMicros", amount)
                .put("recurrenceMode", 1).put("billingCycleCount", 0)
            // Every offer belongs to the same base plan, and its token joins the product and offer
            // ids: offer-liveboard.pro.monthly-trial for the trial, and
            // offer-liveboard.pro.monthly-null for the base offer, since a null in a string
            // template prints as null.
            fun offer(offerId: String?, vararg phases: JSONObject) = JSONObject().put("basePlanId", basePlanId)
                .put("offerId", offerId).put("offerIdToken", "offer-$productId-$offerId").put("pricingPhases", JSONArray(phases.toList()))
                .put("offerTags", JSONArray())
            // Two offers: a trial whose first phase is free for P2W before the paid period, then
            // the base plan alone at its price.
            val json = JSONObject().put("productId", productId).put("type", ProductType.SUBS).put("title", productId)
                .put("name", productId).put("description", productId)
                .put("subscriptionOfferDetails", JSONArray(listOf(
                    offer("trial", phase(0, "Free", "P2W"), phase(micros, price, period)), offer(null, phase(micros, price, period)))))
            // Only Play makes these: the library's constructor is not public
            return ProductDetails::class.java.getDeclaredConstructor(String::class.java)
                .apply { isAccessible = true }.newInstance(json.toString())
        }

        /** The store Play shows this app, with the products of the backend's paid plans. */
        val plans get() = listOf(subscription("liveboard.pro.monthly", "monthly", 9_990_000, "$9.99", "P1M"),
            subscription("liveboard.pro.yearly", "yearly", 99_990_000, "$99.99", "P1Y"))

        /** Puts the store in place of the library's client inside the app's billing manager. */
        fun install(app: Application, products: List<ProductDetails> = plans): PlayStore {
            // Reflection on private fields: billingManager inside the executor, then that
            // manager's purchasesUpdatedListener and billingClient. If any of these fields is
            // missing, getDeclaredField throws and install fails.
            val manager = field(BillingTaskExecutor.getInstance(app), "billingManager")
            val store = PlayStore(products)
            // The listener is taken before the client is swapped, so buy reaches the app's own
            // purchase listener.
            store.purchasesListener = field(manager, "purchasesUpdatedListener") as PurchasesUpdatedListener
            manager.javaClass.getDeclaredField("billingClient").apply { isAccessible = true }.set(manager, store)
            return store
        }

        // The !! turns a null field into an immediate failure inside install.
        private fun field(owner: Any, name: String): Any =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!
    }
}
