/*
 * Lays out a horizontal row of a white rounded label card followed by a mini floating action
 * button, plus an optional badge image that overlaps the button. Styled attributes supply the
 * icon, label and badge flag once, at construction. show and hide change the children's visibility
 * rather than the row's, either at once or through fade animations, and the shown flag turns
 * repeated calls into no-ops. setDoNotShow hides the whole row instead, and while it is set show
 * and hide only record the requested state.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.AnimationHelper
import com.zalrorex.liveboard.util.dpToPixel

class FloatingMenuItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    private val fab: FloatingActionButton
    private val cardView: CardView
    /**
     * Requested visibility of the children; it is updated even while doNotShow suppresses any
     * visible change.
     */
    private var shown = true
    private var doNotShow = false
    private var premiumIcon: View? = null

    init {
        orientation = LinearLayout.HORIZONTAL

        /* Get custom attributes */
        var icon = 0
        var label: String= ""
        var premium = false
        if (attrs != null) {
            val att = context.obtainStyledAttributes(attrs, R.styleable.FloatingMenuItem)
            // The indices are positions in the R.styleable.FloatingMenuItem array, so they depend
            // on the order of attributes in that declaration.
            icon = att.getResourceId(0,0)
            // A missing label falls back to an empty string, so the card is still added, just with
            // no text.
            label = att.getString(2) ?: ""
            premium = att.getBoolean(1, false)
            att.recycle()
        }

        /* Text label */
        cardView = CardView(context).apply {
            setCardBackgroundColor(Color.WHITE)
            radius = dpToPixel(context, 4f).toFloat()
        }

        val text = TextView(context).apply {
            val rawPadding = dpToPixel(context, 5f)
            setPadding(rawPadding, rawPadding, rawPadding, rawPadding)
            setTextColor(Color.parseColor("#262626"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            this.text = label
        }
        cardView.addView(text)
        var lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.apply {
            gravity = Gravity.CENTER_VERTICAL
            marginStart = dpToPixel(context, 4f)
            this.marginEnd = dpToPixel(context, 8f)
        }
        addView(cardView, lp)

        /* Sub-fab */
        fab = FloatingActionButton(context).apply {
            // An icon of 0 means no icon attribute was given, and the button is left without an
            // image.
            if (icon != 0) setImageResource(icon)
            backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            setColorFilter(ContextCompat.getColor(context, R.color.colorAccent))
            this.useCompatPadding = true
            this.size = FloatingActionButton.SIZE_MINI
            // Pressing the button does not raise it any further.
            compatPressedTranslationZ = 0f
        }
        addView(fab)

        // The badge is added after the button, so it sits last in the row and its negative margin
        // pulls it over the button.
        if (premium) addLabel()

        // The View constructor has already applied any XML visibility, so the flag starts in step
        // with it and the first show or hide is not skipped wrongly.
        shown = visibility == VISIBLE
    }

    /**
     * The listener goes to both children instead of the row, so a tap on either the label or the
     * button triggers it.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        cardView.setOnClickListener(l)
        fab.setOnClickListener(l)
    }

    fun setDoNotShow(doNotShow: Boolean) {
        this.doNotShow = doNotShow
        // Only the row's visibility changes here; the children and the shown flag keep their
        // current values.
        visibility = if (doNotShow) GONE else VISIBLE
    }

    @SuppressLint("RestrictedApi")
    fun show(animated: Boolean) {
        if (shown) return
        // The flag is set before the doNotShow check, so the request is remembered even when
        // nothing changes on screen.
        shown = true
        if (doNotShow) return
        if (!animated) {
            cardView.visibility = View.VISIBLE
            fab.visibility = View.VISIBLE
            premiumIcon?.visibility = View.VISIBLE
            return
        }

        val cardAnim = AnimationUtils.loadAnimation(context, R.anim.t_fade_in)
        cardAnim.setAnimationListener(object: AnimationHelper.AnimationListenerAdapter(){
            // The card becomes visible as the fade starts, so the fade runs on a visible view.
            override fun onAnimationStart(p0: Animation?) { cardView.visibility = View.VISIBLE }
        })
        cardView.startAnimation(cardAnim)

        val fabAnim = AnimationUtils.loadAnimation(context, R.anim.t_fade_in)
        fabAnim.setAnimationListener(object: AnimationHelper.AnimationListenerAdapter(){
            override fun onAnimationStart(p0: Animation?) { fab.visibility = View.VISIBLE }
        })
        fab.startAnimation(fabAnim)

        // A local copy lets the listener keep this exact view even if removeLabel clears the field
        // while the animation runs.
        val pIcon = premiumIcon
        if (pIcon != null) {
            val pAnim = AnimationUtils.loadAnimation(context, R.anim.t_fade_in)
            pAnim.setAnimationListener(object: AnimationHelper.AnimationListenerAdapter(){
                override fun onAnimationStart(p0: Animation?) { pIcon.visibility = View.VISIBLE }
            })
            pIcon.startAnimation(pAnim)
        }
    }

    @SuppressLint("RestrictedApi")
    fun hide(animated: Boolean) {
        if (!shown) return
        shown = false
        if (doNotShow) return
        if (!animated) {
            cardView.visibility = View.GONE
            fab.visibility = View.GONE
            premiumIcon?.visibility = View.GONE
            return
        }

        val cardAnim = AnimationUtils.loadAnimation(context, R.anim.t_fade_out)
        cardAnim.setAnimationListener(object: AnimationHelper.AnimationListenerAdapter(){
            // The view collapses to GONE only when the fade ends, so the fade-out stays visible
            // until then.
            override fun onAnimationEnd(p0: Animation?) { cardView.visibility = View.GONE }
        })
        cardView.startAnimation(cardAnim)

        val fabAnim = AnimationUtils.loadAnimation(context, R.anim.t_fade_out)
        fabAnim.setAnimationListener(object: AnimationHelper.AnimationListenerAdapter(){
            override fun onAnimationEnd(p0: Animation?) { fab.visibility = View.GONE }
        })
        fab.startAnimation(fabAnim)

        val pIcon = premiumIcon
        if (pIcon != null) {
            val pAnim = AnimationUtils.loadAnimation(context, R.anim.t_fade_out)
            pAnim.setAnimationListener(object: AnimationHelper.AnimationListenerAdapter(){
                override fun onAnimationEnd(p0: Animation?) { pIcon.visibility = View.GONE }
            })
            pIcon.startAnimation(pAnim)
        }
    }

    fun setLabeled(labeled: Boolean){
        if (labeled) addLabel()
        else removeLabel()
    }

    private fun addLabel() {
        // The guard keeps a second badge from being added when one is already present.
        if (premiumIcon != null) return
        premiumIcon = ImageView(context).apply {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The badge gets its own elevation so it can be drawn over the elevated button
                // rather than under its shadow.
                elevation = dpToPixel(context, 6f).toFloat()
            }
            setImageResource(R.drawable.ic_premium)
        }

        val lpIcon = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // A negative start margin of 20dp pulls the badge back over the end of the button.
        lpIcon.marginStart = -dpToPixel(context, 20f)
        addView(premiumIcon, lpIcon)
    }

    private fun removeLabel(){
        // If there is no badge, this does nothing.
        premiumIcon?.let {
            removeView(it)
            premiumIcon = null
        }
    }

}
