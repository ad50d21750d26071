/*
 * Shows one plan feature as a row of formatted text and an icon, rendering the text as legacy-mode
 * HTML and parsing the icon string as SVG markup for the start image.
 */
package com.zalrorex.liveboard.pages.viewHolders

import androidx.core.text.HtmlCompat
import com.caverock.androidsvg.SVG
import com.zalrorex.liveboard.databinding.ItemPlanFeaturePlansBinding
import com.zalrorex.liveboard.domain.data.PlanFeature
import com.zalrorex.liveboard.pages.adapters.SimpleViewHolder

class PlanFeatureHolder(
    private val binding: ItemPlanFeaturePlansBinding
) : SimpleViewHolder<PlanFeature>(binding.root) {

    override fun onBind(item: PlanFeature) {
        binding.featureName.let { textView ->
            val spanned = HtmlCompat.fromHtml(item.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            textView.text = spanned
        }
        binding.startIcon.let { imageView ->
            val svg = SVG.getFromString(item.icon)
            imageView.setSVG(svg)
        }
    }
}
