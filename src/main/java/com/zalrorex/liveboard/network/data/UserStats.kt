/*
 * User status levels, kept from shrinking; Jackson reads and writes them as lowercase names.
 */
package com.zalrorex.liveboard.network.data

import androidx.annotation.Keep

import com.fasterxml.jackson.annotation.JsonProperty

@Keep
enum class UserStats {
    @JsonProperty("new")
    NEW,
    @JsonProperty("trial")
    TRIAL,
    @JsonProperty("premium")
    PREMIUM,
    @JsonProperty("any")
    ANY
}
