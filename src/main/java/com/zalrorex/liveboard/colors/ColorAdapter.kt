/*
 * Shows a color palette in a RecyclerView, with an optional extra last row that opens a color
 * picker, and tracks one selected position. A click on a palette row moves the selection through
 * changeSelectedColor and then reports the color to the listener. A click on the picker row only
 * asks the listener to show the picker. The owner pushes its state back through
 * updateSelectedColor, setColorPickerColor and unselectSelected. Each row is drawn as fill or
 * stroke according to type.
 */
package com.zalrorex.liveboard.colors

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.widget.redesign.avatar.CircleView

class ColorAdapter(
    private val mContext: Context,
    private val mColors: IntArray,
    private val showColorPickerButton: Boolean,
    private val mOnColorSelectListener: OnColorSelectListener,
    private val type: Type = Type.FILL,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Index of the highlighted row. It is -1 when nothing is selected, and it equals mColors.size
     * when the picker row is selected.
     */
    private var mSelectedItemPosition = 0
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(mContext)
    private val mShowColorPickerButton: Boolean = showColorPickerButton
    /**
     * Last color that was not found in the palette. getColorPosition records it.
     */
    private var mColorPickerColor: Int = Color.WHITE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        val holder: ColorViewHolder
        // Both branches inflate the same layout. Only the picker holder gets rainbowNested loaded
        // with the theme's colorWhite, cropped to a circle.
        if (viewType == VIEW_TYPE_COLOR_PICKER) {
            view = mLayoutInflater.inflate(R.layout.item_color_picker, parent, false)
            holder = ColorViewHolder(view)
            val color = mContext.getColorFromAttribute(R.attr.colorWhite)
            val drawable = ColorDrawable(color)
            holder.rainbowNested.load(drawable) {
                transformations(CircleCropTransformation())
            }
            holder.itemView.setOnClickListener {
                val position = holder.absoluteAdapterPosition
                // -1 means the holder no longer has an adapter position, for example during
                // removal. Returning here avoids indexing mColors with it.
                if (position == -1) {
                    return@setOnClickListener
                }
                mOnColorSelectListener.showColorPicker()
            }
        } else {
            view = mLayoutInflater.inflate(R.layout.item_color_picker, parent, false)
            holder = ColorViewHolder(view)
            holder.itemView.setOnClickListener {
                val position = holder.absoluteAdapterPosition
                if (position == -1) {
                    return@setOnClickListener
                }
                // Tapping the row that is already selected does nothing, so the listener is not
                // told the same color twice.
                if (mSelectedItemPosition == position) {
                    return@setOnClickListener
                }
                // The selection is updated first because the next call reads
                // mColors[mSelectedItemPosition], which must now be the clicked color.
                changeSelectedColor(position)

                mOnColorSelectListener.onColorSelect(
                    mColors[mSelectedItemPosition]
                )
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            VIEW_TYPE_COLOR_PICKER -> {
                holder as ColorViewHolder
                if (position == mSelectedItemPosition) {
                    holder.mSelectView.visibility = View.VISIBLE
                } else {
                    holder.mSelectView.visibility = View.GONE
                }
                // The nested rainbow image appears on the picker row only when the adapter is in
                // stroke mode.
                if (type == Type.STROKE) {
                    holder.rainbowNested.visibility = View.VISIBLE
                } else {
                    holder.rainbowNested.visibility = View.GONE
                }
                holder.rainbow.visibility = View.VISIBLE
            }
            VIEW_TYPE_COLOR_FILL -> {
                holder as ColorViewHolder
                if (position == mSelectedItemPosition) {
                    holder.mSelectView.visibility = View.VISIBLE
                } else {
                    holder.mSelectView.visibility = View.GONE
                }

                // Fill mode paints the circle's interior. Stroke mode, below, sets the outline and
                // clears the fill to transparent.
                holder.circleView.fillColor = mColors[position]
                holder.rainbow.visibility = View.GONE
                holder.rainbowNested.visibility = View.GONE
            }
            else -> {
                holder as ColorViewHolder
                if (position == mSelectedItemPosition) {
                    holder.mSelectView.visibility = View.VISIBLE
                } else {
                    holder.mSelectView.visibility = View.GONE
                }
                holder.circleView.strokeColor = mColors[position]
                holder.circleView.fillColor = Color.TRANSPARENT

                holder.rainbow.visibility = View.GONE
                holder.rainbowNested.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        // Example: 8 colors with the picker enabled give 9 items, and the picker sits at position
        // 8.
        return if (mShowColorPickerButton) {
            mColors.size + 1
        } else {
            mColors.size
        }
    }

    private fun changeSelectedColor(position: Int) {
        // The old row is invalidated before the index is overwritten, so both the old and the new
        // row rebind.
        notifyItemChanged(mSelectedItemPosition)

        mSelectedItemPosition = position

        notifyItemChanged(position)
    }

    fun updateSelectedColor(color: Int) {
        mSelectedItemPosition = getColorPosition(color)
        // The whole list is refreshed because the previous position is not kept.
        notifyDataSetChanged()
    }

    fun setColorPickerColor(color: Int) {
        mColorPickerColor = color
        // This selects the last row, which is the picker row whenever the picker is enabled.
        changeSelectedColor(itemCount - 1)
    }

    // A color outside the palette is mapped to the last item (the picker), or to -1 without one
    private fun getColorPosition(color: Int): Int {
        // The first match wins if the palette has duplicates. Example: with [red, green] and the
        // picker shown, an unknown color returns itemCount - 1 = 2 and is stored in
        // mColorPickerColor.
        mColors.forEachIndexed { index, selectedColor ->
            if (selectedColor == color) {
                return index
            }
        }
        mColorPickerColor = color
        return if (mShowColorPickerButton) itemCount - 1 else -1
    }

    override fun getItemViewType(position: Int): Int {
        // The picker check comes first, so the last row is the picker in both fill and stroke
        // modes.
        return if (mShowColorPickerButton && position == itemCount - 1) {
            VIEW_TYPE_COLOR_PICKER
        } else if (type == Type.FILL) {
            VIEW_TYPE_COLOR_FILL
        } else {
            VIEW_TYPE_COLOR_STROKE
        }

    }

    fun unselectSelected() {
        // -1 matches no position, so after the refresh no row shows selectView.
        mSelectedItemPosition = -1
        notifyDataSetChanged()
    }

    /**
     * Looks up the four views of item_color_picker once per holder. All view types share this
     * holder.
     */
    private class ColorViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {
        var circleView: CircleView = itemView.findViewById(R.id.circleView)

        var rainbow: ImageView = itemView.findViewById(R.id.rainbow)

        var mSelectView: View = itemView.findViewById(R.id.selectView)

        var rainbowNested: ImageView = itemView.findViewById(R.id.rainbow_nested)
    }

    /**
     * onColorSelect receives palette colors only. The picker row triggers showColorPicker instead.
     */
    interface OnColorSelectListener {
        fun onColorSelect(color: Int)

        fun showColorPicker()
    }

    companion object {
        /**
         * These codes are returned by getItemViewType and switched on in onBindViewHolder.
         */
        private const val VIEW_TYPE_COLOR_FILL = 0
        private const val VIEW_TYPE_COLOR_PICKER = 1
        private const val VIEW_TYPE_COLOR_STROKE = 2
    }
}
