/*
 * Asks the server to delete the current account and turns the outcome into a UiResponse. On
 * success the manager signs out. On failure it uses the server's message resource, swaps in a
 * subscription-specific message for one API code, and falls back to a generic delete-account
 * message.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils

suspend fun AccountManager.deleteAccountRequest(confirmed: Boolean, reason: String): UiResponse<Unit> {
    LogUtils.log("Trying to delete account. confirmed $confirmed reason $reason", AccountManager::class.java)
    return when (val response = accountClient.deleteAccount(confirmed, reason)) {
        is Success -> {
            LogUtils.log("Account has been deleted", AccountManager::class.java)
            // Sign-out runs only after the server confirms deletion, so a failed request keeps the
            // user signed in.
            signOut()
            UiResponse.Success(Unit)
        }
        is Failure -> {
            LogUtils.log("Failed to delete account. ${response.error}", AccountManager::class.java)
            var msgRes = response.error.msgRes
            // 120001 - the account still has an active subscription
            if (response.error.apiCode == "120001") {
                msgRes = R.string.error_delete_account_due_to_subscription
            }
            UiResponse.Failure(
                errorStringRes = msgRes ?: R.string.error_failed_to_delete_account
            )
        }
    }
}
