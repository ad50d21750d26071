package com.zalrorex.liveboard.network.rest.client

import com.android.billingclient.api.Purchase
import com.zalrorex.liveboard.network.data.AccountDto
import com.zalrorex.liveboard.network.data.LoginResponseDto
import com.zalrorex.liveboard.network.data.SignInDto
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.convertResponse
import com.zalrorex.liveboard.network.rest.makeSafeCall

import java.util.HashMap

class AccountClient {

    private val retrofit = RetrofitClient.getInstance()
    /**
     * The service proxy is built once per AccountClient and reused by every call below.
     */
    private val service = retrofit.create(AccountService::class.java)

    //-------------------------------------- Exposed Functions --------------------------------------

    suspend fun signInWithGoogle(authCode: String, role: String?): Result<LoginResponseDto, CallError> = makeSafeCall {
        val body = HashMap<String, String>()
        body["code"] = authCode
        // When role is null the key is left out of the body entirely instead of being sent with an
        // empty value.
        if (role != null) body["role"] = role
        val response = service.signInWithGoogle(body)
        convertResponse(retrofit, response)
    }

    suspend fun signIn(email: String, password: String): Result<LoginResponseDto, CallError> = makeSafeCall {
        val body = SignInDto(email, password)
        val response = service.signIn(body)
        convertResponse(retrofit, response)
    }

    suspend fun sendPushNotificationToken(token: String): Result<AccountDto, CallError> = makeSafeCall {
        val body = HashMap<String, String>()
        body["token"] = token
        val response = service.sendPushNotificationToken(body)
        convertResponse(retrofit, response)
    }

    suspend fun sendPurchasedItem(purchase: Purchase): Result<AccountDto, CallError> = makeSafeCall {
        val body = HashMap<String, String>()

        // Convert purchase to map to send to the backend
        body["packageName"] = purchase.packageName
        // Only the first product id is sent; first() throws NoSuchElementException if the purchase
        // lists no products.
        body["productId"] = purchase.products.first()
        body["purchaseToken"] = purchase.purchaseToken
        body["signature"] = purchase.signature

        val response = service.sendPurchasedItem(body)
        convertResponse(retrofit, response)
    }

    suspend fun sendUpcomingPlanChange(upcomingPlanGoogleId: String): Result<AccountDto, CallError> = makeSafeCall {
        // A read-only map is enough here because the body is never changed after it is built.
        val body = mapOf("googleProductId" to upcomingPlanGoogleId)
        val response = service.sendUpcomingPlanChange(body)
        convertResponse(retrofit, response)
    }

}
