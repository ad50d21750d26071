/*
 * Holds one optional autoScroll flag, which stays null when the key is absent.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class UpgradeDialogOptionsDto(
    val autoScroll: Boolean? = null
)
