/*
 * Pairs a query's BillingResult with the list of items it returned.
 */
package com.zalrorex.liveboard.domain.extensions

import com.android.billingclient.api.BillingResult

data class Result<T>(val billingResult: BillingResult, val list: List<T>)
