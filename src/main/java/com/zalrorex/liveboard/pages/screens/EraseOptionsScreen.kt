/*
 * Builds the eraser options panel inside the activity's optionsLayout container and passes user
 * actions to a Listener. onAddView inflates the layout, applies the stored isVisible flag, binds
 * the three views, then seeds the width seek bar from GeneralPreferences.ERASER_WIDTH. Width
 * changes and clear taps go to the listener. onRemoveView drops every view reference, so later
 * calls touch only stored state.
 */
package com.zalrorex.liveboard.pages.screens

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.pages.BoardActivity
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout

class EraseOptionsScreen : BoardScreen() {

    private var clearButton: View? = null
    private var sizeSelector: AppCompatSeekBar? = null
    private var sizeLabel: TextView? = null

    private var eraseOptionsLayout: View? = null
    var listener: Listener? = null

    /**
     * Can be set before the view exists; the value is kept and applied when onAddView runs.
     */
    var isVisible: Boolean = false
        set(value) {
            field = value
            eraseOptionsLayout?.visibility = if (value) VISIBLE else GONE
        }

    override fun onAddView(activity: BoardActivity) {
        val optionsLayout: FrameLayout? = activity.findViewById<SwipeCollapsibleLayout>(R.id.optionsLayout)

        // Inflated with attachToRoot false so the parent supplies layout params, then added to the
        // container explicitly below.
        val view = LayoutInflater.from(activity).inflate(
            R.layout.screen_eraser_options,
            optionsLayout,
            false
        )
        eraseOptionsLayout = view
        view.visibility = if (isVisible) VISIBLE else GONE
        optionsLayout!!.addView(view)

        bindViews(view)

        initSizeSelector(activity)

        clearButton!!.setOnClickListener {
            listener?.onClearClick()
        }
    }

    private fun bindViews(parent: View) {
        sizeSelector = parent.findViewById(R.id.sizeSelector)
        sizeLabel = parent.findViewById(R.id.lineWidthLabel)
        clearButton = parent.findViewById(R.id.clearButton)
    }

    private fun initSizeSelector(context: Context) {
        // Seek bar progress is offset by the minimum eraser width of 20
        val eraserWidth = GeneralPreferences.ERASER_WIDTH.get(context)
        val size = eraserWidth - 20
        // Widths run from 20 to 90, so a stored width of 45 gives progress 25.
        sizeSelector!!.max = 70
        sizeSelector!!.progress = size
        val formatter  = "$eraserWidth" + context.resources.getString(R.string.toolbar_measure_type)
        // Written directly because the change listener is attached only afterwards and would not
        // fire for the initial progress.
        sizeLabel!!.text = formatter
        sizeSelector!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val value = 20 + progress
                val formatterValue = "$value" + seekBar.resources.getString(R.string.toolbar_measure_type)
                sizeLabel?.text = formatterValue

                // Progress set from code still refreshes the label but is not reported to the
                // listener.
                if (fromUser)
                    listener?.onLineSizeChanged(value)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Once the references are dropped, the views can be released, and isVisible only stores its
     * value.
     */
    override fun onRemoveView() {
        eraseOptionsLayout = null
        sizeSelector = null
        sizeLabel = null
        clearButton = null
    }

    /**
     * Implemented by the owner to receive the chosen eraser width and clear requests.
     */
    interface Listener {
        fun onLineSizeChanged(size: Int)
        fun onClearClick()
    }

}
