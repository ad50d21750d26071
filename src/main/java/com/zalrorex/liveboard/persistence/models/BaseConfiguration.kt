/*
 * Serializable open base class holding four boolean feature flags, each false by default.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

@Serializable
open class BaseConfiguration {
    var isEnabled: Boolean = false
    var isVisible: Boolean = false
    var isUpgradable: Boolean = false
    var shouldShowUpgradeIcon: Boolean = false
}
