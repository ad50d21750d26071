/*
 * A rounded badge pairing an owner's avatar and name, built from an inflated layout and coloured
 * from an XML colour scheme at construction. init inflates the layout into this view, keeps the
 * avatar and name child views, then reads the scheme and shapes the background once. The two
 * public setters later only push data into those children.
 */
package com.zalrorex.liveboard.widget.redesign.badge

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByScheme
import com.zalrorex.liveboard.util.setConcreteCornerRadius
import com.zalrorex.liveboard.widget.redesign.avatar.AvatarView

class OwnerBadge(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {

    /**
     * Read from attribute index 0; only the value at construction is painted, because the private
     * setBackground runs only in init.
     */
    var colorScheme: ColorScheme = ColorScheme()
    /**
     * Null if the inflated layout lacks the id, in which case the matching setter does nothing.
     */
    private var ownerAvatar: AvatarView?
    private var ownerName: TextView?

    init {
        // Passing this as root attaches the inflated children to this layout, so the returned view
        // is the badge itself.
        val view = LayoutInflater.from(context).inflate(R.layout.owner_bade_view, this)
        ownerAvatar = view.findViewById(R.id.owner_avatar)
        ownerName = view.findViewById(R.id.owner_name)

        val ta = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.OwnerBadge, 0, 0
        )

        try {
            // Set properties from attrs of OwnerBadge
            colorScheme = getCurrentColorScheme(ta, context, 0)
            setBackground()
        } finally {
            ta.recycle() // have to call recycle to free the resources
            invalidate()
        }
    }

    /**
     * Private no-argument helper, separate from View.setBackground(Drawable).
     */
    private fun setBackground() {
        val context = context
        setBackgroundByScheme(
            this,
            colorScheme.colorPrimary,
            R.dimen.LABEL_Badge_radius
        )
        // The uniform radius is then replaced by the OWNER dimensions, with one corner at 0 so it
        // stays square; if the background is not a GradientDrawable this step is skipped.
        val background = background as? GradientDrawable

        if (background != null) setConcreteCornerRadius(
            background,
            getDimenValue(context, R.dimen.OWNER_Badge_left_radius).toFloat(),
            0f,
            getDimenValue(context, R.dimen.OWNER_Badge_left_radius).toFloat(),
            getDimenValue(context, R.dimen.OWNER_Badge_right_bottom_radius).toFloat()
        )
    }

    fun setOwnerName(name: String) {
        ownerName?.text = name
    }

    fun setOwnerAvatar(imageUrl: String?, placeHolder: Drawable) {
        // imageUrl may be null; both values are handed on unchanged to the avatar view.
        ownerAvatar?.setAvatarImage(imageUrl, placeHolder)
    }

}
