/*
 * Builds an icon-only MaterialButton that switches between a transparent default look and a
 * primary-tinted pressed look. Init removes insets, padding and the ripple, tints the icon, and
 * installs a touch listener that records the last touch phase in pressState. Down paints the
 * pressed look. Up only resets the flag and leaves the pressed colours until another call
 * repaints. Cancel restores the default look. setIconResourceWithState swaps the drawable and
 * repaints for the recorded phase.
 */
package com.zalrorex.liveboard.widget.redesign.button

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.material.button.MaterialButton
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getDimenValue

@SuppressLint("ClickableViewAccessibility")
class TickSizeButton(context: Context, attrs: AttributeSet) :
    MaterialButton(context, attrs) {

    /**
     * Read by setIconResourceWithState to choose which look to reapply.
     */
    private var pressState = PressState.DEFAULT

    init {
        insetBottom = 0
        insetTop = 0
        minimumHeight = 0
        iconPadding = 0
        cornerRadius = context.getDimenValue(R.dimen.IC_BTN_S_padding)
        setPadding(0, 0, 0, 0)
        stateListAnimator = null
        rippleColor =
            ColorStateList.valueOf(context.getColorFromAttribute(R.attr.colorTransparent))

        // Tints only the drawable given in XML; the later state methods replace this with
        // setIconTintResource.
        icon?.setTint(context.getColorFromAttribute(R.attr.colorT8))

        initListeners()
    }

    private fun initListeners() {
        // Returning false leaves click handling to the button itself.
        this.setOnTouchListener { _, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { //state pressed
                    setPressedState()
                    pressState = PressState.PRESSED
                    return@setOnTouchListener false
                }

                // Colours are not reset here, so the pressed look stays after release until
                // setDefaultState or a cancel repaints.
                MotionEvent.ACTION_UP -> { //state default
                    pressState = PressState.DEFAULT
                    return@setOnTouchListener false
                }

                MotionEvent.ACTION_CANCEL -> { //state default
                    setDefaultState()
                    pressState = PressState.DEFAULT
                    return@setOnTouchListener false
                }

                else -> return@setOnTouchListener false
            }
        }
    }

    /**
     * Returns the context from apply. Lookups resolve against the context, while the setters act
     * on the button.
     */
    fun setDefaultState(): Context? = context?.apply {
        setBackgroundColor(getColorFromAttribute(R.attr.colorTransparent))
        setIconTintResource(R.color.navy_100)
        strokeColor =
            ColorStateList.valueOf(getColorFromAttribute(R.attr.colorTransparent))
    }

    fun setPressedState(): Context? = context?.apply {
        setBackgroundColor(getColorFromAttribute(R.attr.colorPrimary10))
        setIconTintResource(R.color.green_600)
        strokeColor =
            ColorStateList.valueOf(getColorFromAttribute(R.attr.colorPrimary10))
    }

    /**
     * If the drawable lookup returns null, the previous icon is kept. The look for the recorded
     * state is repainted either way.
     */
    fun setIconResourceWithState(@DrawableRes iconResourceId: Int) {
        AppCompatResources.getDrawable(context, iconResourceId)?.let { icon = it }
        when (pressState) {
            PressState.DEFAULT -> setDefaultState()
            PressState.PRESSED -> setPressedState()
        }
    }

    enum class PressState {
        PRESSED, DEFAULT
    }
}
