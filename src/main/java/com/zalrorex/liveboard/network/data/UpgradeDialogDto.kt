/*
 * Serializable holder for an upgrade dialog's name, dialog, options and slides; each field
 * defaults to null, so keys missing from the input decode as null instead of failing.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class UpgradeDialogDto(
    val name: String? = null,
    val dialog: DialogDto? = null,
    val options: UpgradeDialogOptionsDto? = null,
    val slides: List<UpgradeDialogSlideDto>? = null
)
