/*
 * A vertical layout whose XML children must all be FloatingMenuItem views, with a toggle
 * FloatingActionButton appended after them in code. Tapping the toggle flips the `visible` flag,
 * shows or hides every item, and rotates the toggle to 135° when open or back to 0° when closed.
 * Both show and hide return early when the menu is already in the requested state. After inflation
 * the menu starts collapsed with no animation. Replacing the toggle's click listener removes the
 * built-in open and close behaviour.
 */
package com.zalrorex.liveboard.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalrorex.liveboard.R

class FloatingMenu @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    @Suppress("JoinDeclarationAndAssignment")
    private var toggleButton: FloatingActionButton
    /**
     * Starts true so that the hide(false) call in onFinishInflate gets past its early return and
     * really collapses the items.
     */
    private var visible: Boolean = true

    init {
        orientation = VERTICAL

        toggleButton = FloatingActionButton(context)
        toggleButton.setImageResource(R.drawable.ic_add_white)
        toggleButton.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent))
        toggleButton.setColorFilter(Color.WHITE)
        toggleButton.setBackgroundColor(Color.WHITE)
        toggleButton.useCompatPadding = true
        toggleButton.size = FloatingActionButton.SIZE_NORMAL
        toggleButton.compatPressedTranslationZ = 0f
        toggleButton.setOnClickListener {
            if (visible) hide() else show()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        for (i in 0 until childCount) {
            // Runs before the toggle is added, because the toggle is not a FloatingMenuItem and
            // would fail this check.
            if (getChildAt(i) !is FloatingMenuItem) throw IllegalArgumentException("Only FloatingMenuItem child is supported")
        }
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.END
        // The toggle must be the last child, because show and hide loop to childCount - 1 and cast
        // every earlier child. For example, with 3 items childCount is 4 and the loop covers
        // indices 0 to 2.
        addView(toggleButton, params)
        hide(false)
    }

    // GETTERS & SETTERS

    fun setOptionsButtonClickListener(listener: OnClickListener) {
        // This replaces the listener set in init, so taps stop calling show and hide unless the
        // new listener does so.
        toggleButton.setOnClickListener(listener)
    }

    // PUBLIC METHODS

    fun show(animate: Boolean = true) {
        if (visible) return
        visible = true
        for (i in 0 until childCount - 1) {
            (getChildAt(i) as FloatingMenuItem).show(animate)
        }
        if (animate) {
            toggleButton
                .animate()
                .rotation(135f)
                .setDuration(300)
                .setInterpolator(OvershootInterpolator())
                .start()
        } else {
            // Without animation the final angle is set at once, matching where the animated
            // rotation ends.
            toggleButton.rotation = 135f
        }
    }

    fun hide(animate: Boolean = true) {
        if (!visible) return
        visible = false
        for (i in 0 until childCount - 1) {
            (getChildAt(i) as FloatingMenuItem).hide(animate)
        }
        if (animate) {
            toggleButton
                    .animate()
                    .rotation(0f)
                    .setDuration(300)
                    .setInterpolator(AnticipateInterpolator())
                    .start()
        } else {
            toggleButton.rotation = 0f
        }
    }

    fun setOptionsButtonImageRes(@DrawableRes icon: Int) {
        toggleButton.setImageResource(icon)
        // A toggle that is on screen is hidden and shown again through the FAB's own methods; one
        // that is not shown only gets its image changed.
        if (toggleButton.isShown) {
            toggleButton.hide()
            toggleButton.show()
        }
    }

    fun hideOptionsButton() {
        // Only the toggle is hidden; the items and the `visible` flag stay as they are.
        toggleButton.hide()
    }

    fun showOptionsButton() {
        toggleButton.show()
    }

}
