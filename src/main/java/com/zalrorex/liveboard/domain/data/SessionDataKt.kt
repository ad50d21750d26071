/*
 * Maps a call provider to its lowercase provider name; the when must list every provider to
 * compile.
 */
@file:JvmName("SessionDataKt")

package com.zalrorex.liveboard.domain.data

fun getProviderName(callProvider: CallProvider): String {
    return when(callProvider) {
        CallProvider.LIVEKIT -> "livekit"
    }
}
