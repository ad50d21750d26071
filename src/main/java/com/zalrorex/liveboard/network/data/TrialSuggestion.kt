/*
 * Holds a trial-offer description whose fields all default to null, so it can be built from
 * partial data, serialized with kotlinx and passed between Android components as a Parcelable.
 */
package com.zalrorex.liveboard.network.data

import android.os.Parcelable
import com.zalrorex.liveboard.domain.data.Plan
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class TrialSuggestion(
 val skipButtonText: String? = null,
 val name: String? = null,
 val show: Boolean? = null,
 val title: String? = null,
 val features: List<String?>? = null,
 val googleProductId: String? = null,
 val upgradeButtonText: String? = null,
 val subtitle: String? = null,
 var plans: List<@RawValue Plan>? = null,
) : Parcelable {
  /**
   * True only when all nine properties are non-null; an empty features or plans list still passes,
   * and null entries inside features are not checked.
   */
  fun isFilled() =
   skipButtonText != null &&
      name != null &&
      show != null &&
      title != null &&
      features != null &&
      googleProductId != null &&
      upgradeButtonText != null &&
      subtitle != null &&
      plans != null
}
