package com.zalrorex.liveboard.pages.viewHolders

import android.view.View
import com.zalrorex.liveboard.databinding.ItemHomeTutorialBinding
import com.zalrorex.liveboard.persistence.models.TutorialData
import com.zalrorex.liveboard.util.viewholder.SimpleViewHolder

/**
 * A tutorial card: its thumbnail with a play button; a tap on the card or the button opens it.
 */
class TutorialHolder(
    private val binding: ItemHomeTutorialBinding
) : SimpleViewHolder<TutorialData>(binding.root) {

    override fun onCreate(listener: View.OnClickListener?) {
        super.onCreate(listener)
        binding.tutorialItem.setOnActionButtonClickListener { listener?.onClick(itemView) }
    }

    override fun onBind(item: TutorialData) {
        binding.tutorialItem.run {
            setThumbnailImage(item.drawableId)
            showThumbnailImage()
            showTutorialPlayButton()
        }
    }
}
