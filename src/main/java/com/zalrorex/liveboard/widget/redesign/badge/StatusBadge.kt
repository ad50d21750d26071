/*
 * A text badge showing a live or finished state, each with its own label, fill colour and text
 * colour. init sets the typography, then applies the status attribute, defaulting to LIVE.
 * setStatus can be called again later and rebuilds the background and padding each time.
 */
package com.zalrorex.liveboard.widget.redesign.badge

import androidx.annotation.IntDef
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.pixelToSp

class StatusBadge(context: Context, attrs: AttributeSet) :
    AppCompatTextView(context, attrs) {

    companion object {
        const val LIVE = 0
        const val FINISHED = 1
    }

    @IntDef(LIVE, FINISHED)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Status

    init {
        setTextColor(getColorFromAttribute(context, R.attr.colorT1))
        // B6 is resolved in pixels and converted to sp for setTextSize.
        setTextSize(pixelToSp(getDimenValue(context, R.dimen.B6), context))
        typeface = ResourcesCompat.getFont(context, R.font.barlow_semi_bold)
        includeFontPadding = false
        val ta = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.StatusBadge, 0, 0
        )
        try {
            // Set properties from attrs of StatusBadge
            setStatus(ta.getInt(0, 0))

        } finally {
            ta.recycle() // have to call recycle to free the resources
            invalidate()
        }
    }

    fun setStatus(status: Int): Context {
        val context = context
        visibility = VISIBLE
        // A fresh drawable each call, so no colour carries over from the previous status; a status
        // other than LIVE or FINISHED gets an uncoloured shape and keeps the old text.
        val shape = GradientDrawable()

        when (status) {
            LIVE -> {
                text = context.resources.getString(R.string.label_live_normal)
                shape.setColor(getColorFromAttribute(context, R.attr.colorLive))
                setTextColor(getColorFromAttribute(context, R.attr.colorT1))
            }

            FINISHED -> {
                text = context.resources.getString(R.string.finished)
                shape.setColor(getColorFromAttribute(context, R.attr.colorFinished))
                setTextColor(getColorFromAttribute(context, R.attr.colorT7))
            }
        }
        val r = getDimenValue(context, R.dimen.STATUS_Badge_radius)
        // GradientDrawable takes x/y pairs for top-left, top-right, bottom-right and bottom-left,
        // so only top-right is square; with r = 6 the array is 6,6,0,0,6,6,6,6.
        shape.cornerRadii = floatArrayOf(
            r.toFloat(), r.toFloat(), 0.0f, 0.0f,
            r.toFloat(), r.toFloat(), r.toFloat(), r.toFloat()
        )
        background = shape
        // Plain View padding in pixels, since this class does not override setPadding.
        setPadding(
            getDimenValue(context, R.dimen.STATUS_Badge_padding_horizontal),
            getDimenValue(context, R.dimen.STATUS_Badge_padding_vertical),
            getDimenValue(context, R.dimen.STATUS_Badge_padding_horizontal),
            getDimenValue(context, R.dimen.STATUS_Badge_padding_vertical)
        )
        // Returns the view's own context; init ignores it.
        return context
    }
}
