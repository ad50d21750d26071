/*
 * Serializable settings for create, edit, delete and warning, each defaulted so absent parts fall
 * back.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

@Serializable
data class PagesConfiguration(
    val create: CreateConfiguration = CreateConfiguration(50).apply {
        /**
         * Only the default create settings are switched on here.
         */
        isEnabled = true
    },
    val edit: BaseConfiguration = BaseConfiguration(),
    val delete: BaseConfiguration = BaseConfiguration(),
    val warning: WarningConfiguration = WarningConfiguration()
)
