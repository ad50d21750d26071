/*
 * Gives an icon button two looks, DEFAULT and ACTIVE, each setting the background, stroke, icon
 * image and icon tint from theme attributes. init reads both images, applies the default look and
 * clears the touch listener. Looks switch through isDefaultState, which goes to changeState and on
 * to setActiveState or setDefaultState. The icon tint is applied at once if the view is laid out
 * with no layout pending, and otherwise waits for the next layout pass.
 */
package com.zalrorex.liveboard.widget.redesign.button

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.view.ViewCompat
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getColorFromAttribute

@SuppressLint("ClickableViewAccessibility")
class ToggleButton(context: Context, attrs: AttributeSet): IconButton(context, attrs) {
    
    enum class State {
        DEFAULT,
        ACTIVE
    }
    
    /**
     * Every assignment reapplies the look, even when the value is unchanged. True applies DEFAULT
     * and false applies ACTIVE. Starts true, matching the default look that init applies.
     */
    var isDefaultState = true
        set(value) {
            field = value
            changeState(if (value) State.DEFAULT else State.ACTIVE)
        }
    
    var defaultImage: Drawable? = null
    var activeImage: Drawable? = null
    
    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ToggleIconButton, 0, 0)

        // styleable index 1 holds the default image, index 0 the active image
        defaultImage = typedArray.getDrawable(1)
        activeImage = typedArray.getDrawable(0)
        
        setDefaultState()
        
        initListeners()
    }

    /**
     * Runs inside context.apply, so attribute colors resolve from the view's Context while calls
     * such as setBackgroundColor still reach the view; the Context itself is returned. Background
     * and stroke both use colorBG8, so the border matches the fill.
     */
    fun setActiveState(): Context = context.apply {
        // set layout background
        val color = getColorFromAttribute(R.attr.colorBG8)
        setBackgroundColor(color)
        strokeColor = ColorStateList.valueOf(getColorFromAttribute(R.attr.colorBG8))
        activeImage?.let { setIconImage(it) }
        if (ViewCompat.isLaidOut(this@ToggleButton) && !isLayoutRequested) {
            icon.setTint(getColorFromAttribute(R.attr.colorT1))
        } else {
            // The listener removes itself before tinting, so it fires once; each call made before
            // layout adds its own listener.
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    icon.setTint(getColorFromAttribute(R.attr.colorT1))
                }
            })
        }
    }

    /**
     * Same flow as setActiveState, with colorBG4 for fill and stroke. The icon tint is colorT4
     * when disabled and colorBG8 when enabled, read from isEnabled when the tint runs, which on
     * the deferred path is layout time.
     */
    override fun setDefaultState(): Context = context.apply {


        // set layout background
        val color = getColorFromAttribute(R.attr.colorBG4)
        setBackgroundColor(color)
        strokeColor = ColorStateList.valueOf(getColorFromAttribute(R.attr.colorBG4))
        defaultImage?.let { setIconImage(it) }
        if (ViewCompat.isLaidOut(this@ToggleButton) && !isLayoutRequested) {

            if (!isEnabled) {
                icon.setTint(getColorFromAttribute(R.attr.colorT4))
            } else {
                icon.setTint(getColorFromAttribute(R.attr.colorBG8))
            }
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    v.removeOnLayoutChangeListener(this)

                    if (!isEnabled) {
                        icon.setTint(getColorFromAttribute(R.attr.colorT4))
                    } else {
                        icon.setTint(getColorFromAttribute(R.attr.colorBG8))
                    }
                }
            })
        }
    }

    override fun initListeners() {
        // Passing null removes any touch listener, so touches get the view's default handling.
        setOnTouchListener(null)
    }
    /**
     * Does not write isDefaultState, so a direct call leaves the flag, and the tint changeIcon
     * picks, on its prior value.
     */
    fun changeState(state: State) {
        when(state) {
            State.ACTIVE -> setActiveState()
            State.DEFAULT -> setDefaultState()
        }
    }
    
    /**
     * Replaces the icon and tints it by isDefaultState alone: true gives colorBG8 and false gives
     * colorT1. Background, stroke and the image fields are left unchanged.
     */
    fun changeIcon(@DrawableRes drawableId: Int): Context? = context?.apply {
        icon = context.getDrawable(drawableId)
        val tint = when(isDefaultState) {
            true -> getColorFromAttribute(R.attr.colorBG8)
            false -> getColorFromAttribute(R.attr.colorT1)
        }
        icon?.setTint(tint)
    }
}
