/*
 * Builds a card by inflating card_layout into itself, then styles its outline from a color scheme
 * read from the Card styleable. Index 0 of that styleable gives the scheme, whose color10 colors
 * both the stroke and the divider.
 */
package com.zalrorex.liveboard.widget.redesign.card

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setConcreteCornerRadius
import com.zalrorex.liveboard.util.setStroke

class Card(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    var cardInfo: CardInfo? = null
    var cardThumbnail: CardThumbnail? = null
    var cardDivider: View? = null

    private var colorScheme: ColorScheme = ColorScheme()

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.card_layout, this)

        cardInfo = root.findViewById(R.id.card_info)
        cardThumbnail = root.findViewById(R.id.card_thumbnail)
        cardDivider = root.findViewById(R.id.card_divider)

        cardInfo?.removeTopCornerRadius()

        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.Card,
            0,
            0
        )

        try {
            colorScheme = typedArray.getCurrentColorScheme(context, 0)
            val color = colorScheme.color10
            setStroke(color)

        } finally {
            // Runs even if reading the scheme throws, so the typed array is recycled and the
            // thumbnail button is hidden either way.
            typedArray.recycle()

            invalidate()

            cardThumbnail?.hideThumbnailButton()
        }
    }

    /**
     * Sets a white background from colorWhite, shapes its corners when that background is a
     * GradientDrawable, then strokes it. Other drawable types keep their corners.
     */
    private fun setStroke(color: Int) {

        val strokeWidth = 4

        setBackgroundByAttr(this, R.attr.colorWhite, null)
        val background = background
        if (background is GradientDrawable) {
            // Top-right is 0 while top-left and both bottom corners take their dimens, so only
            // that one corner stays square.
            background.setConcreteCornerRadius(
                topLeft = context.getDimenValue(R.dimen.CARD_INFO_top_left_radius).toFloat(),
                topRight = 0f,
                bottomRight = context.getDimenValue(R.dimen.CARD_INFO_bottom_radius).toFloat(),
                bottomLeft = context.getDimenValue(R.dimen.CARD_INFO_bottom_radius).toFloat()
            )
        }
        // With three arguments this resolves to the imported util setStroke, not this one-argument
        // method, so it does not recurse.
        setStroke(this, color, strokeWidth)

        cardDivider?.setBackgroundColor(color)
    }
}
