/*
 * Marks a feature tour as seen by clearing the update flag on the stored current account's
 * matching tour when the versions agree, then notifies the server.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.models.FeatureTour
import com.zalrorex.liveboard.persistence.models.FeatureTourType
import com.zalrorex.liveboard.util.LogUtils

suspend fun AccountManager.setFeatureTourSeenRequest(featureTour: FeatureTour): UiResponse<Unit> {
    LogUtils.log("Trying to set feature tour seen. $featureTour", AccountManager::class)
    val account = accountPreferences.getCurrentAccount()
        ?: return UiResponse.Failure(R.string.error_unknown)
    when (featureTour.type) {
        // The flag is cleared only when the versions match. A missing tour, a mismatched version
        // or another type is left untouched, but sendFeatureTourSeen still runs.
        FeatureTourType.GRAPH_TOUR -> account.graphTour?.apply {
            if (this.version == featureTour.version) {
                hasUpdates = false
                account.graphTour = this
            }
        }
        FeatureTourType.EDIT_IMAGE_TOUR -> account.editImageTour?.apply {
            if (this.version == featureTour.version) {
                hasUpdates = false
                account.editImageTour = this
            }
        }
        FeatureTourType.LIVEKIT_TOUR -> account.liveKitTour?.apply {
            if (this.version == featureTour.version) {
                hasUpdates = false
                account.liveKitTour = this
            }
        }
        else -> {}
    }

    return sendFeatureTourSeen(featureTour)
}
