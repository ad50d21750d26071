/*
 * Shows one onboarding step's small Android image in a reused item, loading it with Coil into the
 * image view at original size with a progress placeholder while it loads.
 */
package com.zalrorex.liveboard.pages.viewHolders

import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ItemFeatureOnBoardingBinding
import com.zalrorex.liveboard.pages.adapters.SimpleViewHolder
import com.zalrorex.liveboard.persistence.models.Step

class FeatureOnBoardingItemHolder(
    private val binding: ItemFeatureOnBoardingBinding
) : SimpleViewHolder<Step>(binding.root) {

    private var imageDisposable: Disposable? = null

    override fun onBind(item: Step) {
        // Cancels the load started by the previous bind, so a slow earlier request cannot finish
        // into this reused view after the new one starts.
        imageDisposable?.dispose()
        binding.imageView.let { imageView ->
            val data = item.imageUrls.androidSmall
            val imageLoader = Coil.imageLoader(imageView.context)
            val request = ImageRequest.Builder(imageView.context)
                .data(data).target(imageView).apply {
                    size(coil.size.Size.ORIGINAL)
                    placeholder(R.drawable.av_progress_indeterminate)
                }.build()
            imageDisposable = imageLoader.enqueue(request)
        }
    }
}
