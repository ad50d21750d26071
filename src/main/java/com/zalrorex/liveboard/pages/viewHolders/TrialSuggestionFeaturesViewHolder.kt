/*
 * Binds a plain string to one row of trial-suggestion features.
 */
package com.zalrorex.liveboard.pages.viewHolders

import com.zalrorex.liveboard.databinding.ItemPlanFeatureTrialSuggestionBinding
import com.zalrorex.liveboard.pages.adapters.SimpleViewHolder

/**
 * One line of the features a trial brings.
 */
class TrialSuggestionFeaturesViewHolder(
    private val binding: ItemPlanFeatureTrialSuggestionBinding
) : SimpleViewHolder<String>(binding.root) {

    /**
     * The item is the feature's display text and is shown as it is.
     */
    override fun onBind(item: String) {
        binding.featureName.text = item
    }
}
