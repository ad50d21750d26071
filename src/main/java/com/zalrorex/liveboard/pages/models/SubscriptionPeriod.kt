package com.zalrorex.liveboard.pages.models

import com.zalrorex.liveboard.R

/**
 * Wrapper for subscription period, "P1M" - monthly, "P1Y" - yearly
 */
enum class SubscriptionPeriod(val period: String) {
    /**
     * Period codes are ISO 8601 durations: one month and one year.
     */
    MONTH("P1M"),
    YEAR("P1Y");

    fun toStringResource(): Int = when (this) {
        MONTH -> R.string.subscription_period_month
        YEAR -> R.string.subscription_period_year
    }

    companion object {
        /**
         * Any unmatched string, including an empty one, falls back to MONTH instead of failing.
         */
        fun valueFromPeriod(period: String): SubscriptionPeriod =
            values().find { it.period == period } ?: MONTH // default value "P1M"
    }
}
