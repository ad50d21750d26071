/*
 * Serializable plan dialog data whose getDialogConfigs picks the trial or purchase dialog config
 * for an account.
 */
package com.zalrorex.liveboard.network.data

import com.zalrorex.liveboard.persistence.sharedPreferences.Account
import kotlinx.serialization.Serializable

@Serializable
data class PlanDialogDto(
    val imageUrl: String? = null,
    val dialog: DialogDto? = null,
    val monthlyPlanId: String? = null,
    val yearlyPlanId: String? = null
) {
    fun getDialogConfigs(account: Account): DialogConfigsDto? {
        // Yields null when dialog is absent, otherwise its trial or purchase config.
        return if (account.canActivateTrial) dialog?.trial else dialog?.purchase
    }
}
