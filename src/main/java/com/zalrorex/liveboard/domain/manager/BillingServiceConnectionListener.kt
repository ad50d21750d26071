/*
 * Bridges the billing client's setup callback to suspended coroutines. Callers park continuations
 * in waitingContinuations, and when setup finishes the listener maps the response code to a
 * UiResponse and resumes every parked continuation with it. OK becomes Success(Unit).
 * BILLING_UNAVAILABLE and any other code become a Failure carrying the connection-error string
 * resource. A disconnect is only logged and resumes nothing.
 */
package com.zalrorex.liveboard.domain.manager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.LogUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class BillingServiceConnectionListener : BillingClientStateListener {
    /**
     * Filled by code outside this class and drained only in postResponse.
     */
    val waitingContinuations = mutableListOf<Continuation<UiResponse<Unit>>>()

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val errorMessage = R.string.error_connect_to_billing_service
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                LogUtils.log(
                    "Billing setup finished but billing is not available on this device",
                    BillingManager::class
                )
                val response = UiResponse.Failure(errorMessage)
                postResponse(response)
            }

            BillingClient.BillingResponseCode.OK -> {
                LogUtils.log(
                    "Billing setup finished successfully",
                    BillingManager::class
                )
                val response = UiResponse.Success(Unit)
                postResponse(response)
            }

            else -> {
                LogUtils.log(
                    "Billing setup finished with failure. response code: ${billingResult.responseCode}, debugMessage: ${billingResult.debugMessage}",
                    BillingManager::class
                )
                val response = UiResponse.Failure(errorMessage)
                postResponse(response)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        LogUtils.log("Billing service disconnected", BillingManager::class)
    }

    private fun postResponse(response: UiResponse<Unit>) {
        for (continuation in waitingContinuations) {
            continuation.resume(response)
        }
        // Clearing after resuming keeps a later setup callback from resuming the same continuation
        // twice, which Kotlin rejects with an IllegalStateException.
        waitingContinuations.clear()
    }
}
