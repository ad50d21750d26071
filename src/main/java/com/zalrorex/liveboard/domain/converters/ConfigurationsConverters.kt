/*
 * Maps configuration DTOs from the network layer onto persistence models by copying the four
 * shared flags onto newly built objects. It also turns a list of string keys into a two-flag
 * warning configuration.
 */
package com.zalrorex.liveboard.domain.converters

import com.zalrorex.liveboard.network.data.BaseConfigurationDto
import com.zalrorex.liveboard.network.data.CreateConfigurationDto
import com.zalrorex.liveboard.persistence.models.BaseConfiguration
import com.zalrorex.liveboard.persistence.models.CreateConfiguration
import com.zalrorex.liveboard.persistence.models.WarningConfiguration

fun BaseConfigurationDto.toBaseConfiguration() = BaseConfiguration().also {
    it.isEnabled = this.enabled
    it.shouldShowUpgradeIcon = this.showIcon
    it.isVisible = this.visible
    it.isUpgradable = this.upgradable
}

/**
 * The flag copy is the same as in the base mapping, but limit and count go through the constructor
 * first.
 */
fun CreateConfigurationDto.toCreateConfiguration() =
    CreateConfiguration(this.limit, this.count).also {
        it.isEnabled = this.enabled
        it.shouldShowUpgradeIcon = this.showIcon
        it.isVisible = this.visible
        it.isUpgradable = this.upgradable
    }

/**
 * Each flag only records whether that exact key appears, so the order of the list and any
 * duplicates make no difference.
 */
fun List<String>.toWarningConfiguration() = WarningConfiguration(
    this.contains("create"),
    this.contains("list")
)
