/*
 * Holds four serializable feature flags; each stays false unless the decoded data sets it.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
open class BaseConfigurationDto(
    var enabled: Boolean = false,
    var visible: Boolean = false,
    var upgradable: Boolean = false,
    var showIcon: Boolean = false,
)
