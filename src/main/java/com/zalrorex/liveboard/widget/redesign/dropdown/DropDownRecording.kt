/*
 * An action menu for a recording, inflated from one layout that holds eleven optional ListItem
 * rows. Each row is looked up once in init. A tap on a row sends one RecordingMenuItems value to
 * onItemAddedListener. Callers choose which actions appear by calling hideAllItems and then
 * turning rows back on with the per-row visibility setters. setItemsDefaultState resets every row
 * to its default state. All row references are nullable, and every use is null-safe, so a row
 * missing from the layout is silently ignored.
 */
package com.zalrorex.liveboard.widget.redesign.dropdown

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.widget.redesign.item.ListItem

class DropDownRecording constructor(
    context: Context,
    attrs: AttributeSet?
) : DropDownBase(context, attrs) {

    /**
     * Called with the value that belongs to the tapped row. While it is null, taps are ignored.
     */
    var onItemAddedListener: ((RecordingMenuItems) -> Unit)? = null

    var shareOthers: ListItem? = null
    var shareGroup: ListItem? = null
    var stopSharing: ListItem? = null
    var rename: ListItem? = null
    var duplicate: ListItem? = null
    /**
     * This row has the id share_file in the layout and sends SHARE_FILE, even though the field is
     * named export.
     */
    var export: ListItem? = null
    var move: ListItem? = null
    var upload: ListItem? = null
    var cancelUpload: ListItem? = null
    var download: ListItem? = null
    var delete: ListItem? = null

    override var colorScheme: ColorScheme? = null


    /**
     * The layout must be inflated before the findViewById calls, and those lookups must finish
     * before initListeners. If the order changed, the rows would still be null when listeners are
     * attached, and their taps would never reach onItemAddedListener.
     */
    init {
        val rootView = LayoutInflater.from(context).inflate(R.layout.drop_down_recording_free_view, this)

        shareOthers = rootView.findViewById(R.id.share_with_others)
        shareGroup = rootView.findViewById(R.id.share_with_group)
        stopSharing = rootView.findViewById(R.id.stop_sharing)
        rename = rootView.findViewById(R.id.rename)
        duplicate = rootView.findViewById(R.id.duplicate)
        export = rootView.findViewById(R.id.share_file)
        move = rootView.findViewById(R.id.move)
        upload = rootView.findViewById(R.id.upload)
        cancelUpload = rootView.findViewById(R.id.cancel_upload)
        download = rootView.findViewById(R.id.download)
        delete = rootView.findViewById(R.id.delete)


        context.theme.obtainStyledAttributes(attrs, R.styleable.DropDownBase, 0, 0)
        initListeners()
        setBackgroundByAttr(this, R.attr.colorBG2, R.dimen.DROP_DOWN_corner_radius)
    }



    enum class RecordingMenuItems {
        SHARE_OTHERS, SHARE_GROUP, STOP_SHARING, RENAME, DUPLICATE, MOVE, SHARE_FILE, UPLOAD, CANCEL_UPLOAD, DOWNLOAD, DELETE, REMOVE
    }

    /**
     * Each row is wired to exactly one enum value: for example, a tap on the move row sends MOVE,
     * and a tap on cancelUpload sends CANCEL_UPLOAD. A row that was not found at inflation gets no
     * listener.
     */
    private fun initListeners() {
        shareOthers?.setOnClickListener {
            onItemAddedListener?.invoke(RecordingMenuItems.SHARE_OTHERS)
        }
        shareGroup?.setOnClickListener {
            onItemAddedListener?.invoke(RecordingMenuItems.SHARE_GROUP)
        }
        stopSharing?.setOnClickListener {
            onItemAddedListener?.invoke(RecordingMenuItems.STOP_SHARING)
        }
        rename?.setOnClickListener {
            onItemAddedListener?.invoke(RecordingMenuItems.RENAME)
        }
        duplicate?.setOnClickListener {
            onItemAddedListener?.invoke(RecordingMenuItems.DUPLICATE)
        }
        export?.setOnClickListener {
            onItemAddedListener?.invoke(RecordingMenuItems.SHARE_FILE)
        }
        move?.setOnClickListener {
            onItemAddedListener?.invoke(RecordingMenuItems.MOVE)
        }
        upload?.setOnClickListener {
            onItemAddedListener?.invoke(RecordingMenuItems.UPLOAD)
        }
        cancelUpload?.setOnClickListener {
            onItemAddedListener?.invoke(RecordingMenuItems.CANCEL_UPLOAD)
        }
        download?.setOnClickListener {
            onItemAddedListener?.invoke(RecordingMenuItems.DOWNLOAD)
        }
        delete?.setOnClickListener {
            onItemAddedListener?.invoke(RecordingMenuItems.DELETE)
        }
    }

    /**
     * GONE removes the rows from layout, so the menu shrinks to fit whatever is shown afterwards.
     * Call this before the setters so that only the actions switched back on remain.
     */
    fun hideAllItems() {
        shareOthers?.visibility = GONE
        shareGroup?.visibility = GONE
        stopSharing?.visibility = GONE
        rename?.visibility = GONE
        duplicate?.visibility = GONE
        export?.visibility = GONE
        move?.visibility = GONE
        upload?.visibility = GONE
        cancelUpload?.visibility = GONE
        download?.visibility = GONE
        delete?.visibility = GONE
    }

    /**
     * Every one of the eleven rows is reset, including rows that are currently hidden.
     */
    override fun setItemsDefaultState() {
        shareOthers?.setDefaultState()
        shareGroup?.setDefaultState()
        stopSharing?.setDefaultState()
        rename?.setDefaultState()
        duplicate?.setDefaultState()
        export?.setDefaultState()
        move?.setDefaultState()
        upload?.setDefaultState()
        cancelUpload?.setDefaultState()
        download?.setDefaultState()
        delete?.setDefaultState()
    }

    /**
     * true makes the row VISIBLE and false makes it GONE rather than INVISIBLE, so a hidden row
     * leaves no empty gap. The other visibility setters below follow the same pattern for their
     * own rows.
     */
    fun setShareOthersVisibility(isVisible: Boolean) {
        shareOthers?.visibility = if (isVisible) VISIBLE else GONE

    }

    fun setShareGroupVisibility(isVisible: Boolean) {
        shareGroup?.visibility = if (isVisible) VISIBLE else GONE

    }

    fun setStopShareVisibility(isVisible: Boolean) {
        stopSharing?.visibility = if (isVisible) VISIBLE else GONE

    }

    fun setRenameVisibility(isVisible: Boolean) {
        rename?.visibility = if (isVisible) VISIBLE else GONE

    }

    fun setDuplicateVisibility(isVisible: Boolean) {
        duplicate?.visibility = if (isVisible) VISIBLE else GONE

    }

    /**
     * Controls the row held in export, which has the id share_file and sends SHARE_FILE when
     * tapped.
     */
    fun setShareFileVisibility(isVisible: Boolean) {
        export?.visibility = if (isVisible) VISIBLE else GONE


    }

    fun setMoveVisibility(isVisible: Boolean) {
        move?.visibility = if (isVisible) VISIBLE else GONE

    }

    fun setUploadVisibility(isVisible: Boolean) {
        upload?.visibility = if (isVisible) VISIBLE else GONE

    }

    fun setCancelUploadVisibility(isVisible: Boolean) {
        cancelUpload?.visibility = if (isVisible) VISIBLE else GONE

    }

    fun setDownloadVisibility(isVisible: Boolean) {
        download?.visibility = if (isVisible) VISIBLE else GONE

    }

    /**
     * Delete is the last row in this menu; the same VISIBLE or GONE rule applies.
     */
    fun setDeleteVisibility(isVisible: Boolean) {
        delete?.visibility = if (isVisible) VISIBLE else GONE

    }


}
