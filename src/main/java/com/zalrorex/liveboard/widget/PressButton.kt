/*
 * Turns a press on an image view into repeated onDown calls and a final onUp for a PressListener.
 * A press calls onDown at once and schedules startRun one second later. If the view is still
 * pressed then, downRun calls onDown and reposts itself every 100 ms while the press lasts.
 * Release removes both runnables and calls onUp. Example: holding for 1.35 s gives onDown calls at
 * 0, 1.0, 1.1, 1.2 and 1.3 s, five in all.
 */
package com.zalrorex.liveboard.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PressButton : AppCompatImageView {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    var pressListener: PressListener? = null

    /**
     * Reposts itself only while isPressed holds, so a release between runs ends the repeat even
     * before removeCallbacks.
     */
    private val downRun = object : Runnable {
        override fun run() {
            pressListener?.onDown()

            if (isPressed) {
                handler.postDelayed(this, 100)
            }
        }
    }

    /**
     * Runs once after the first delay and hands off to the repeating runnable only if the press is
     * still held.
     */
    private val startRun = Runnable {
        if (isPressed) {
            downRun.run()
        }
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        if (pressed) {
            pressListener?.onDown()
            handler.postDelayed(startRun, 1000)
        } else {
            // Both runnables are removed, because the press may end during the initial wait or
            // during the repeat.
            this.handler.removeCallbacks(downRun)
            this.handler.removeCallbacks(startRun)
            pressListener?.onUp()
        }
    }

    interface PressListener {
        fun onDown()
        fun onUp()
    }
}
