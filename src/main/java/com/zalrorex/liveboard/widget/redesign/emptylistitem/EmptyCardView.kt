/*
 * A dashed-outline card with an optional image, title, subtitle, action button, join-session
 * button and two cursor images. The constructor inflates empty_card_layout into the view itself
 * and caches the child views. It then reads a colour scheme from the styled attributes and paints
 * a transparent rounded background with a dashed stroke in the scheme's color50. Callers fill in
 * content through the set methods, each of which also makes its view visible, and switch
 * visibility through the show and hide pairs. Click actions can be replaced at any time through
 * setActionListener and setJoinSessionListener.
 */
package com.zalrorex.liveboard.widget.redesign.emptylistitem

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setStrokeDash
import com.zalrorex.liveboard.widget.redesign.button.TextButton

class EmptyCardView(
    context: Context,
    attributeSet: AttributeSet?,
) : ConstraintLayout(context, attributeSet) {

    /**
     * Child views found after inflation. Each stays null if the layout lacks its id, and every
     * method below uses safe calls, so a missing child is simply skipped.
     */
    var titleImage: ImageView? = null
    var title: TextView? = null
    var subTitle: TextView? = null
    var actionButton: TextButton? = null
    var joinSession: TextButton? = null
    var cursorTutor: ImageView? = null
    var cursorStudent: ImageView? = null

    /**
     * Replaced in init from the styled attributes. Its color50 colours the dashed outline, so the
     * scheme must be read before setStroke runs.
     */
    var colorScheme = ColorScheme()

    init {
        val inflater = LayoutInflater.from(context)
        // With a non-null root and attach set, inflate adds the layout's children to this view and
        // returns this view, so initView searches the card itself.
        val infoViewLayout = inflater.inflate(R.layout.empty_card_layout, this)

        initView(infoViewLayout)

        context.obtainStyledAttributes(
            attributeSet, R.styleable.EmptyCardView
        ).apply {
            try {
                colorScheme = getColorScheme(context)
                setBackgroundByAttr(
                    this@EmptyCardView, R.attr.colorTransparent, R.dimen.NEW_BOARD_corner_radius
                )
                setStroke()
                initListeners()
            }
            finally {
                // recycle sits in finally so the TypedArray is released even if reading the scheme
                // or styling throws.
                recycle()
                invalidate()
            }
        }
    }

    private fun initView(infoViewLayout: View) {
        this.titleImage = infoViewLayout.findViewById(R.id.title_image)
        this.title = infoViewLayout.findViewById(R.id.title)
        this.subTitle = infoViewLayout.findViewById(R.id.sub_title)
        this.actionButton = infoViewLayout.findViewById(R.id.action_button)
        this.joinSession = infoViewLayout.findViewById(R.id.join_session)
        this.cursorTutor = infoViewLayout.findViewById(R.id.cursorTutor)
        this.cursorStudent = infoViewLayout.findViewById(R.id.cursorStudent)
    }

    private fun TypedArray.getColorScheme(context: Context): ColorScheme =
        getCurrentColorScheme(this, context, 0)

    private fun setStroke() {
        context.apply {
            setStrokeDash(
                this@EmptyCardView,
                colorScheme.color50,
                getDimenValue(R.dimen.thin_stroke_width),
                getDimenValue(R.dimen.NEW_BOARD_dash_width).toFloat(),
                getDimenValue(R.dimen.NEW_BOARD_dash_gap).toFloat()
            )
        }
    }

    private fun initListeners() {
        // Installs listeners with a null lambda, so both buttons take taps but do nothing until a
        // caller passes a real action. Each later call replaces the earlier listener.
        setJoinSessionListener(null)
        setActionListener(null)
    }

    fun setJoinSessionListener(action: (() -> Unit)?) {
        joinSession?.setOnClickListener { action?.invoke() }
    }

    fun setActionListener(action: (() -> Unit)?) {
        actionButton?.setOnClickListener { action?.invoke() }
    }

    fun setTitleImage(@DrawableRes icon: Int) {
        showTitleImage()
        // The drawable is set as the view's background, not as its image content.
        titleImage?.setBackgroundResource(icon)
    }

    fun hideTitleImage(@AttrRes attr: Int) {
        titleImage?.isVisible = false
    }

    fun showTitleImage() {
        titleImage?.isVisible = true
    }

    fun setTitle(text: String) {
        showTitle()
        this.title?.text = text
    }

    fun showTitle() {
        title?.isVisible = true
    }

    fun hideTitle() {
        title?.isVisible = false
    }

    fun setSubTitle(text: String) {
        showSubTitle()
        this.subTitle?.text = text
    }

    fun showSubTitle() {
        subTitle?.isVisible = true
    }

    fun hideSubTitle() {
        subTitle?.isVisible = false
    }

    fun setActionButtonText(text: String) {
        showActionButton()
        actionButton?.text = text
    }

    fun showActionButton() {
        actionButton?.isVisible = true
    }

    fun hideActionButton() {
        actionButton?.isVisible = false
    }

    fun hideCursors() {
        cursorTutor?.isVisible = false
        cursorStudent?.isVisible = false
    }

    fun showCursors() {
        cursorTutor?.isVisible = true
        cursorStudent?.isVisible = true
    }
}
