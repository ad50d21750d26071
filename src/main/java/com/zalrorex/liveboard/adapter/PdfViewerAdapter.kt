/*
 * Shows each page of a PDF as a checkable thumbnail in a RecyclerView and counts the chosen pages
 * up to a cap. Thumbnails come from a Coil loader whose one registered component is
 * PdfImageFetcher, keyed by PdfPageData, so each bind enqueues a request for one page index.
 * Selection state lives in pageItems and selectedPagesCount, which holder clicks, selectAll and
 * deselectAll keep in step. Listener hears about refused and accepted toggles made by clicks.
 * recycle should come last, since it shuts down the loader and releases the PDF.
 */
package com.zalrorex.liveboard.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil.ComponentRegistry
import coil.ImageLoader
import coil.request.ImageRequest

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.services.PdfFile
import com.zalrorex.liveboard.services.PdfImageFetcher
import com.zalrorex.liveboard.services.PdfPageData
import com.shockwave.pdfium.util.Size

class PdfViewerAdapter(
    context: Context,
    val pdfFile: PdfFile,
    selectLimit: Int
) : RecyclerView.Adapter<PdfViewerAdapter.PdfPageHolder>() {

    val loader: ImageLoader
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    val pageItems = ArrayList<PageItem>()
    /**
     * When set, this fixes both the container's layout size and the decode size of each page; null
     * leaves the layout size alone and the request unsized.
     */
    private var itemDesiredSize: Size? = null
    /**
     * Counts the PageItems marked selected; only setChecked, selectAll and deselectAll change it.
     */
    var selectedPagesCount = 0
        private set
    var selectLimit = 0
        private set
    var listener: Listener? = null


    init {
        loader = ImageLoader.Builder(context)
            .components(
                ComponentRegistry.Builder()
                    .add(PdfImageFetcher(context.resources, pdfFile), PdfPageData::class.java)
                    .build()
            )
            .build()
        val pageCount = pdfFile.pageCount
        repeat(pageCount) {
            pageItems.add(PageItem(it))
        }
        // Clamps the cap to the page count, so a 3-page file with selectLimit 5 gets a limit of 3
        // and selectAll can still reach it.
        this.selectLimit = if (pageCount < selectLimit) pageCount else selectLimit
    }

    inner class PdfPageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: FrameLayout = itemView.findViewById(R.id.itemContainer)
        private val imageView: ImageView = itemView.findViewById(R.id.pageImage)
        private val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

        init {
            container.setOnClickListener {
                // absoluteAdapterPosition is negative while the holder is not tied to an item, so
                // the click is ignored.
                val location = absoluteAdapterPosition
                if (location < 0) {
                    return@setOnClickListener
                }
                val newValue = !checkBox.isChecked
                // The checkbox flips only if setChecked accepts the change, so at the cap it stays
                // unchecked.
                if (setChecked(location, newValue)) {
                    checkBox.isChecked = newValue
                }
            }
            checkBox.setOnClickListener {
                val location = absoluteAdapterPosition
                if (location < 0) {
                    return@setOnClickListener
                }
                // The CheckBox has already toggled itself before this runs, so a refused change is
                // undone by flipping it back.
                if (!setChecked(location, checkBox.isChecked)) {
                    checkBox.isChecked = !checkBox.isChecked
                }
            }
        }

        fun bind(pageItem: PageItem) {
            loader.enqueue(
                ImageRequest.Builder(imageView.context)
                    .data(
                        PdfPageData(
                            pageItem.pageIndex,
                            imageView.measuredWidth,
                            imageView.measuredHeight
                        )
                    )
                    .target(imageView)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .apply {
                        // A desired size overrides the decode size Coil would otherwise take from
                        // the ImageView.
                        itemDesiredSize?.also { size(it.width, it.height) }
                    }
                    .build()
            )
            // A recycled holder takes its checkbox state from the model, not from the page it
            // showed before.
            checkBox.isChecked = pageItem.isSelected
        }

        /**
         * Returns false without changing anything only when selecting at the cap. Otherwise it
         * updates the count and the item, then reports the new count with the limit.
         */
        private fun setChecked(position: Int, checked: Boolean): Boolean {
            if (checked) {
                if (selectedPagesCount == selectLimit) {
                    listener?.onLimitReached()
                    return false
                }
                selectedPagesCount++
            } else {
                selectedPagesCount--
            }
            pageItems[position].isSelected = checked
            listener?.onSelectedPagesCountChanged(selectedPagesCount, selectLimit)
            return true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PdfPageHolder {
        return PdfPageHolder(inflater.inflate(R.layout.item_pdf_page, parent, false).apply {
            // Gives the cell container the desired dimensions, so cells built after
            // setItemDesiredSize all share one size.
            itemDesiredSize?.also { size ->
                findViewById<FrameLayout>(R.id.itemContainer).apply {
                    layoutParams.width = size.width
                    layoutParams.height = size.height
                }
            }
        })
    }

    override fun onBindViewHolder(holder: PdfPageHolder, position: Int) {
        holder.bind(pageItems[position])
    }

    override fun getItemCount(): Int {
        return pageItems.size
    }

    class PageItem(val pageIndex: Int, var isSelected: Boolean = false)

    /**
     * Selects pages in index order until the cap is reached and redraws only the changed rows.
     * With limit 2 and page 1 already chosen, page 0 is added, the count hits 2 and the loop
     * stops.
     */
    fun selectAll() {
        for (i in pageItems.indices) {
            if (selectedPagesCount == selectLimit) {
                break
            }
            val item = pageItems[i]
            if (!item.isSelected) {
                item.isSelected = true
                selectedPagesCount++
                notifyItemChanged(i)
            }
        }
    }

    /**
     * Stops as soon as the count reaches zero, skipping the rest of the list.
     */
    fun deselectAll() {
        for (i in pageItems.indices) {
            if (selectedPagesCount == 0) {
                break
            }
            val item = pageItems[i]
            if (item.isSelected) {
                item.isSelected = false
                selectedPagesCount--
                notifyItemChanged(i)
            }
        }
    }

    fun setItemDesiredSize(size: Size) {
        this.itemDesiredSize = size
        notifyDataSetChanged()
    }

    /**
     * Shuts down the loader before recycling the PDF, so new page requests fail instead of reading
     * a released file.
     */
    fun recycle() {
        loader.shutdown()
        pdfFile.recycle()
    }


    interface Listener {
        fun onLimitReached()
        /**
         * Receives the current count and the clamped limit.
         */
        fun onSelectedPagesCountChanged(selected: Int, from: Int)
    }
}
