package com.zalrorex.liveboard.domain.manager

/**
 * True only when the upcoming plan change sent to the server for accountId returns
 * UiResponse.Success.
 */
private suspend fun BillingManager.startSendUpcomingPlanSucceeded(
    accountId: String,
    upcomingPlanGoogleId: String
) = sendUpcomingPlanChangeToServer(accountId, upcomingPlanGoogleId) is UiResponse.Success
