/*
 * Shows one plain string item as the text of a single text view, with no HTML or other parsing.
 */
package com.zalrorex.liveboard.pages.viewHolders

import com.zalrorex.liveboard.databinding.ItemPlanFeatureCurrentSubscriptionBinding
import com.zalrorex.liveboard.pages.adapters.SimpleViewHolder

class PlanFeaturesViewHolder(
    val binding: ItemPlanFeatureCurrentSubscriptionBinding
) : SimpleViewHolder<String>(binding.root) {

    override fun onBind(item: String) {
        binding.textView.text = item
    }
}
