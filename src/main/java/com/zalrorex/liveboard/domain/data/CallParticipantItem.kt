package com.zalrorex.liveboard.domain.data

import android.content.Context
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ItemLivekitGridBinding
import com.zalrorex.liveboard.util.getColorFromAttribute

fun ItemLivekitGridBinding.showFocus() {
    val context = root.context ?: return
    // A 6 px stroke in the live color marks the focused tile. hideFocus resets both.
    root.strokeWidth = 6
    root.strokeColor = context.getColorFromAttribute(R.attr.colorLive)
}

fun ItemLivekitGridBinding.hideFocus() {
    val context = root.context ?: return
    // Zero width plus a transparent color clears the focus border.
    root.strokeWidth = 0
    root.strokeColor = context.getColorFromAttribute(R.attr.colorTransparent)
}
