/*
 * Sends the Google id of a pending plan change to the server and applies the returned account data
 * on success.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils

suspend fun AccountManager.sendUpcomingPlanChangeToServerRequest(
    upcomingPlanGoogleId: String
): UiResponse<Unit> {
    LogUtils.log("Trying to send upcoming plan change. product: $upcomingPlanGoogleId", AccountManager::class)
    return when (val response = accountClient.sendUpcomingPlanChange(upcomingPlanGoogleId)) {
        is Success -> {
            LogUtils.log("Upcoming plan change has been sent.", AccountManager::class)
            applyAccountDto(response.data)
            UiResponse.Success(Unit)
        }
        is Failure -> {
            LogUtils.log("Failed to sent upcoming plan change. ${response.error}", AccountManager::class)
            // Unlike the other requests, there is no fallback here, so the failure passes on
            // whatever msgRes the error holds, which may be null.
            UiResponse.Failure(response.error.msgRes)
        }
    }
}
