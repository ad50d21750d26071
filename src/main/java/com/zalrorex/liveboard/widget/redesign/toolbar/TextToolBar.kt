/*
 * A text-editing toolbar whose buttons step the text size along the fixed TEXT_SIZES ladder, open
 * the color choice, copy and delete. Each on...Click method installs a click listener that hands
 * its result to the caller's callback. The size buttons divide settings.textSize by the zoom
 * ratio, round the result and pass back a neighbouring ladder value. setCurrentTextSize shows that
 * same scaled size and disables a step button at either end of the ladder. changeColorButtonUi
 * tints the color button's underline.
 */
package com.zalrorex.liveboard.widget.redesign.toolbar

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.VectorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.widget.redesign.button.IconButton
import kotlin.math.abs
import kotlin.math.roundToInt

@StabilityInferred(parameters = 0)
class TextToolBar(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    val settings = SettingsPreferencesFactory.settings

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private val decrease: IconButton
    private val increase: IconButton
    private val currentSize: TextView
    private val textColor: IconButton
    private val copy: IconButton
    private val delete: IconButton

    init {
        val view = inflater.inflate(R.layout.toolbar_text, this)
        this.clipChildren = false
        view.elevation = 3f

        decrease = findViewById(R.id.decrease)
        increase = findViewById(R.id.increase)
        currentSize = findViewById(R.id.currentSize)
        textColor = findViewById(R.id.textColor)
        copy = findViewById(R.id.copy)
        delete = findViewById(R.id.delete)

        changeColorButtonUi(settings.textColor)
    }

    /**
     * The ratio is captured when the listener is installed, so a later zoom change only takes
     * effect once this is called again.
     */
    fun onDecreaseClick(ratioZoomToFullBitmap: Float, function1: ((newSize: Int) -> Unit)?) {
        decrease.setOnClickListener {
            LogUtils.log(this, "onDecreaseClick settings.textSize = ${settings.textSize}  ratio = $ratioZoomToFullBitmap")
            val textSize = (settings.textSize / ratioZoomToFullBitmap).roundToInt()
            // A size outside the list starts one step above the largest listed size below it
            val index = if (TEXT_SIZES.indexOf(textSize) != -1) {
                TEXT_SIZES.indexOf(textSize)
            } else {
                (TEXT_SIZES.indexOfLast { it < textSize } + 1).coerceAtLeast(1)
            }
            // E.g. 24 is index 3 and steps to TEXT_SIZES[2] = 18; an unlisted 20 or 22 lies above 18,
            // gets index 3 and also lands on 18.
            val newSize = when {
                index <= 0 -> 0
                // An index of 7 or more (72 itself, or any unlisted size above it, which gets 8)
                // becomes 7, so the callback receives TEXT_SIZES[6] = 64.
                index > TEXT_SIZES.lastIndex - 1 -> TEXT_SIZES.lastIndex
                else -> index
            }
            function1?.invoke(TEXT_SIZES[newSize - 1])
        }
    }

    fun onIncreaseClick(ratioZoomToFullBitmap: Float, function1: ((newSize: Int) -> Unit)?) {
        increase.setOnClickListener {
            LogUtils.log(this, "onIncreaseClick settings.textSize = ${settings.textSize}  ratio = $ratioZoomToFullBitmap")
            val textSize = (settings.textSize / ratioZoomToFullBitmap).roundToInt()
            // A size not in the list steps from its nearest listed size; a listed 24 at index 3
            // steps to 36.
            val index = TEXT_SIZES.indexOf(getNearestElement(textSize))
            val newSize = when {
                index < 0 -> 0
                // At 72 (index 7) the index is held at 6, so increasing from the top size returns
                // 72 again.
                index > TEXT_SIZES.lastIndex - 1 -> TEXT_SIZES.lastIndex - 1
                else -> index
            }
            function1?.invoke(TEXT_SIZES[newSize + 1])
        }
    }

    /**
     * Returns the TEXT_SIZES entry closest to value. On a tie the strict comparison keeps the
     * earlier, smaller entry, so 30, which is 6 from both 24 and 36, maps to 24.
     */
    private fun getNearestElement(value: Int): Int {
        var nearest: Int? = null
        var minDifference = Int.MAX_VALUE

        for (element in TEXT_SIZES) {
            val difference = abs(value - element)
            if (difference < minDifference) {
                minDifference = difference
                nearest = element
            }
        }

        return nearest!!
    }

    fun onColorClick(function: (() -> Unit)?) {
        textColor.setOnClickListener {
            function?.invoke()
        }
    }

    fun onCopyClick(function: (() -> Unit)?) {
        copy.setOnClickListener {
            function?.invoke()
        }
    }

    fun onDeleteClick(function: (() -> Unit)?) {
        delete.setOnClickListener {
            function?.invoke()
        }
    }

    fun setCurrentTextSize(ratioZoomToFullBitmap: Float) {
        // Shows the same rounded, zoom-scaled size that the step buttons start from; for example,
        // a stored 48 at ratio 2 displays 24.
        val textSize = (settings.textSize / ratioZoomToFullBitmap).roundToInt().toString()
        currentSize.text = textSize
        val textSizeInt = textSize.toInt()
        // The ends are checked first, so only the else branch re-enables both buttons. At 12 or 72
        // the other button keeps whatever state it had.
        when {
            TEXT_SIZES.firstOrNull() == textSizeInt -> {
                decrease.isEnabled = false
            }

            TEXT_SIZES.last() == textSizeInt -> {
                increase.isEnabled = false
            }

            else -> {
                decrease.isEnabled = true
                increase.isEnabled = true
            }
        }
    }

    fun changeColorButtonUi(color: Int) {
        val drawable =
            ContextCompat.getDrawable(context, R.drawable.layer_list_text_color) as LayerDrawable
        // mutate gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource.
        drawable.mutate()
        val vectorDrawable = drawable.findDrawableByLayerId(R.id.bottom_line) as VectorDrawable
        val colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            color,
            BlendModeCompat.SRC_ATOP
        )
        vectorDrawable.colorFilter = colorFilter
        textColor.setIconImage(drawable)
    }

    companion object {
        /**
         * Must stay in ascending order, because the indexOfLast search on decrease and the end
         * checks in setCurrentTextSize rely on it.
         */
        val TEXT_SIZES = arrayListOf(12, 14, 18, 24, 36, 48, 64, 72)
    }

}
