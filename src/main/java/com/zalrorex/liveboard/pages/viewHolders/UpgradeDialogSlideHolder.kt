/*
 * Fills one upgrade dialog slide from its DTO with an optional image, title and description. Each
 * part follows the same rule: a null value hides its view and returns, while a present value shows
 * the view again before filling it, so a reused slide never keeps another slide's visibility. The
 * title is set as plain text and the description is parsed as legacy-mode HTML.
 */
package com.zalrorex.liveboard.pages.viewHolders

import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import coil.Coil
import coil.request.ImageRequest
import com.zalrorex.liveboard.databinding.ItemUpgradeDialogBinding
import com.zalrorex.liveboard.network.data.UpgradeDialogSlideDto
import com.zalrorex.liveboard.pages.adapters.SimpleViewHolder

class UpgradeDialogSlideHolder(
    private val binding: ItemUpgradeDialogBinding
) : SimpleViewHolder<UpgradeDialogSlideDto>(binding.root) {

    override fun onBind(item: UpgradeDialogSlideDto) {
        updateImage(binding, item.url)
        updateTitle(binding, item.title)
        updateDescription(binding, item.body)
    }

    private fun updateImage(binding: ItemUpgradeDialogBinding, value: String?) {
        if (value == null) {
            // A null URL hides the thumbnail entirely instead of leaving an empty image area.
            binding.thumbnailView.isVisible = false
            return
        }

        binding.thumbnailView.let { imageView ->
            imageView.isVisible = true
            val imageLoader = Coil.imageLoader(imageView.context)
            val request = ImageRequest.Builder(imageView.context)
                .data(value).target(imageView).build()
            imageLoader.enqueue(request)
        }
    }

    private fun updateTitle(binding: ItemUpgradeDialogBinding, value: String?) {
        if (value == null) {
            binding.title.isVisible = false
            return
        }

        binding.title.let { textView ->
            textView.isVisible = true
            binding.title.text = value
        }
    }

    private fun updateDescription(binding: ItemUpgradeDialogBinding, value: String?) {
        if (value == null) {
            binding.description.isVisible = false
            return
        }

        binding.description.let { textView ->
            textView.isVisible = true
            // Unlike the title, the body may carry HTML markup, which becomes styled spans.
            val spanned = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
            textView.text = spanned
        }
    }

}
