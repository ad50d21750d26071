/*
 * Turns a flat list of boards and screen recordings into a RecyclerView list grouped by day,
 * inserting a date header in front of each day's items. submitList builds the grouped list and
 * hands it to an AsyncListDiffer, which diffs it against the shown list using diffCallback and
 * drives getItemCount, getItemViewType and binding. Each item type has its own view holder: date
 * headers show the day and a pluralised count, while board and recording holders load thumbnails
 * through Coil and open an options menu. Menu actions are forwarded to the optional Listener by
 * entity id, and removeListener turns them into no-ops.
 */
package com.zalrorex.liveboard.adapter

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.PluralsRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.LoadRequestBuilder

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.pages.DashboardItemMenuDialog
import com.zalrorex.liveboard.persistence.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.entity.RecordingType
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.DisplayMetricUtils
import com.zalrorex.liveboard.util.FileUtility
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.NetworkUtil
import com.zalrorex.liveboard.util.Preferences
import com.zalrorex.liveboard.widget.AspectRatioImageView
import com.zalrorex.liveboard.widget.DashboardItemMenu
import com.zalrorex.liveboard.widget.DashboardItemMenuPopup

import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The listener is nullable and every callback goes through a safe call, so after removeListener
 * clicks and menu choices do nothing.
 */
class DashboardAdapter(
        val activity: AppCompatActivity,
        private var listener: Listener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Used to find the start of the current UTC day for the header's today flag.
         */
        private const val ONE_DAY_MILLIS = 86_400_000

        @JvmStatic
        fun convertToDashboardItems(objects: List<*>): List<DashboardItem> {
            return objects.map { DashboardItem(it) }
        }
    }

    /**
     * Every callback receives the id of the board or recording the user acted on; onRename also
     * passes its current name.
     */
    interface Listener {
        fun onItemClick(id: Long)
        fun onDelete(id: Long)
        fun onCopy(id: Long)
        fun onRename(id: Long, boardName: String?)
        fun onShare(id: Long)
        fun onMove(id: Long)
        fun onExportAsPdf(id: Long)
    }

    /**
     * Header row for one day: date is the UTC midnight of that day in epoch millis and boardsCount
     * is how many items follow it in that group.
     */
    private inner class DateItem(
            val date: Long,
            val boardsCount: Int
    ) {
        val today: Boolean

        init {
            val currentTimeMillis = System.currentTimeMillis()
            // Subtracting the remainder modulo one day gives the current UTC midnight, so a header
            // is today when its day starts at or after it. Example: now = 86_400_000 * 3 + 5_000
            // gives midnight 259_200_000, and a header with that date is marked today.
            today = date >= currentTimeMillis - currentTimeMillis % ONE_DAY_MILLIS
        }
    }

    /**
     * Untyped holder whose data is a RecordingEntity, DrawingEntity or DateItem; the is-checks
     * below decide the view type and how diffing compares it.
     */
    class DashboardItem(
            var data: Any? = null
    ) {

        fun isRecording(): Boolean {
            return data is RecordingEntity
        }

        fun isDrawing(): Boolean {
            return data is DrawingEntity
        }

        fun isDateItem(): Boolean {
            return data is DateItem
        }

        /**
         * Drawings are grouped by lastModified and recordings by createdDate; any other data, date
         * headers included, yields 0.
         */
        fun getModifiedDate(): Long {
            return when (data) {
                is DrawingEntity -> (data as DrawingEntity).lastModified
                is RecordingEntity -> (data as RecordingEntity).createdDate
                else -> 0
            }
        }
    }

    /**
     * Ordinals of these values are used as the RecyclerView view type ints and mapped back in
     * onCreateViewHolder.
     */
    enum class ItemType {
        DATE, BOARD, SCREEN_RECORDING
    }

    private val diffCallback = object : DiffUtil.ItemCallback<DashboardItem>() {
        override fun areItemsTheSame(oldItem: DashboardItem, newItem: DashboardItem): Boolean {
            // Any two date headers count as the same item, so a header change is reported as a
            // content change of that row rather than a remove and insert.
            if (oldItem.isDateItem() && newItem.isDateItem()) {
                return true
            }

            if (oldItem.isRecording() && newItem.isRecording()) {
                val old = oldItem.data as RecordingEntity
                val new = newItem.data as RecordingEntity
                return old.id == new.id
            }

            if (oldItem.isDrawing() && newItem.isDrawing()) {
                val old = oldItem.data as DrawingEntity
                val new = newItem.data as DrawingEntity
                return old.id == new.id
            }

            // Items of different kinds are never the same item, so a kind change at a position
            // becomes a remove plus an insert.
            return false
        }

        override fun areContentsTheSame(oldItem: DashboardItem, newItem: DashboardItem): Boolean {
            if (newItem.isDateItem() && oldItem.isDateItem()) {
                val old = oldItem.data as DateItem
                val new = newItem.data as DateItem
                // The today flag is compared too, so a header whose day has become yesterday is
                // rebound even if its date and count are unchanged.
                return old.today == new.today
                        && old.date == new.date
                        && old.boardsCount == new.boardsCount
            }

            if (newItem.isRecording() && oldItem.isRecording()) {
                val old = oldItem.data as RecordingEntity
                val new = newItem.data as RecordingEntity
                // For recordings only the name decides whether the row needs rebinding.
                return TextUtils.equals(old.name, new.name)
            }

            if (newItem.isDrawing() && oldItem.isDrawing()) {
                val old = oldItem.data as DrawingEntity
                val new = newItem.data as DrawingEntity
                // call DashboardAdapter.setNeedReloadBoardId to bypass *contents* *equals* check when *items* are same
                if (needReloadBoardId == old.id) {
                    // One-shot flag: it is cleared on the first match, so only the next diff that
                    // reaches this board forces a rebind; later diffs compare contents normally.
                    needReloadBoardId = -1
                    return false
                }
                // Name, shared state and finished state drive the board row's text, icons and
                // menu, so a change to any of them rebinds it.
                return TextUtils.equals(old.name, new.name)
                        && old.isShared == new.isShared
                        && old.isFinished == new.isFinished
            }

            return false
        }
    }

    /**
     * Formatting in UTC matches the UTC day boundaries used to build headers, so a header's
     * midnight value prints as its own day.
     */
    private val dateFormatter: DateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val inflater = LayoutInflater.from(activity)
    private val videosRootDir = FileUtility.getRootDir(activity, FileUtility.FilePathType.VIDEOS)
    /**
     * Plural resource used for header counts; it can be replaced with setItemCountLabel and is
     * read on each header bind.
     */
    private var itemsCountLabelRes = R.plurals.item_label_board_count
    private val itemHeight = DisplayMetricUtils.getMenuItemHeight(activity)
    private val itemWidth = DisplayMetricUtils.getMenuItemWidth(activity)
    /**
     * -1 means no board is waiting for a forced rebind.
     */
    private var needReloadBoardId: Long = -1
    /**
     * Chooses between an anchored popup menu on tablets and a dialog menu elsewhere.
     */
    private val tablet = activity.resources.getBoolean(R.bool.isTablet)

    /**
     * Diffs submitted lists off the main thread and applies the updates to this adapter;
     * currentList is the list last applied and is the source for every position lookup.
     */
    private val differ = AsyncListDiffer(this, diffCallback)

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    /**
     * Any data that is neither a date header nor a recording falls through to the BOARD type.
     */
    override fun getItemViewType(position: Int): Int {
        val item = differ.currentList[position]
        return when {
            item.isDateItem() -> ItemType.DATE.ordinal
            item.isRecording() -> ItemType.SCREEN_RECORDING.ordinal
            else -> ItemType.BOARD.ordinal
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ItemType.DATE.ordinal -> {
                val view = inflater.inflate(R.layout.item_dashboard_date, parent, false)
                DateViewHolder(view)
            }
            ItemType.BOARD.ordinal -> {
                val view = inflater.inflate(R.layout.item_dashboard_board, parent, false)
                BoardViewHolder(view)
            }
            ItemType.SCREEN_RECORDING.ordinal -> {
                val view = inflater.inflate(R.layout.item_dashboard_recording, parent, false)
                RecordingViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    /**
     * The holder type chosen in onCreateViewHolder decides which cast is applied to the item's
     * data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when (holder) {
            is DateViewHolder -> {
                holder.bind(item.data as DateItem)
            }
            is BoardViewHolder -> {
                holder.bind(item.data as DrawingEntity)
            }
            is RecordingViewHolder -> {
                holder.bind(item.data as RecordingEntity)
            }
            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    /**
     * Call before submitting a list that contains this board so its row is rebound even when its
     * compared fields are unchanged, for example after its thumbnail file changed.
     */
    fun setNeedReloadBoardId(needReloadBoardId: Long) {
        this.needReloadBoardId = needReloadBoardId
    }

    fun removeListener() {
        listener = null
    }

    /**
     * Expects the items sorted newest first; a header is only closed when an item falls on an
     * earlier UTC day, so an item from a later day is counted in the current group.
     */
    fun submitList(dashboardItems: List<DashboardItem>) {
        val result = mutableListOf<DashboardItem>()

        // An empty input clears the displayed list with no headers.
        if (dashboardItems.isEmpty()) {
            differ.submitList(result)
            return
        }

        val oneDay = 24 * 60 * 60 * 1000
        // The first item's UTC day starts the first group.
        var containerCreated = dashboardItems[0].getModifiedDate() - (dashboardItems[0].getModifiedDate() % oneDay)
        var count = 0
        dashboardItems.forEach {
            val currentContainer = it.getModifiedDate() - (it.getModifiedDate() % oneDay)
            if (currentContainer < containerCreated) {
                // the date header goes in front of the items of its day
                result.add(result.size - count, DashboardItem(DateItem(containerCreated, count)))
                containerCreated = currentContainer
                count = 0
            }
            result += it
            count++
        }

        // Closes the last group. Continuing the example: result has 4 entries and count is 1, so
        // header(D-1, 1) goes at index 3, giving [header D, item, item, header D-1, item].
        result.add(result.size - count, DashboardItem(DateItem(containerCreated, count)))
        differ.submitList(result)
    }

    /**
     * Indexes the differ's current list, so positions must come from the list currently shown,
     * such as adapterPosition.
     */
    fun getItem(position: Int): DashboardItem {
        return differ.currentList[position]
    }

    fun setItemCountLabel(@PluralsRes itemsCountLabelRes: Int) {
        this.itemsCountLabelRes = itemsCountLabelRes
    }

    private inner class DateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val todayLabel = itemView.findViewById<TextView>(R.id.todayLabel)
        private val dateLabel = itemView.findViewById<TextView>(R.id.date)
        private val boardsCount = itemView.findViewById<TextView>(R.id.boardsCount)

        fun bind(dateItem: DateItem) {
            // GONE rather than INVISIBLE removes the today label's space on other days.
            todayLabel.visibility = if (dateItem.today) View.VISIBLE else View.GONE
            dateLabel.text = dateFormatter.format(dateItem.date)
            // The count is passed both to pick the plural form and as the format argument.
            val stringCount = activity.resources.getQuantityString(itemsCountLabelRes, dateItem.boardsCount, dateItem.boardsCount)
            boardsCount.text = stringCount
        }
    }

    inner class RecordingViewHolder(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail = itemView.findViewById<AspectRatioImageView>(R.id.thumbnail)
        private val name = itemView.findViewById<TextView>(R.id.recordName)
        private val optionsButton = itemView.findViewById<ImageView>(R.id.recordMoreButton)
        private val callRecordingIcon = itemView.findViewById<ImageView>(R.id.callRecordingIcon)
        /**
         * Kept from the last bind so showPopup can hide actions that do not apply to call
         * recordings.
         */
        private var isCallRecording = false

        init {
            thumbnail.setAspectRatio(itemWidth, itemHeight)

            itemView.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION occurs while the row is being removed or its layout is pending, so
                // the click is ignored.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = getItem(position)
                if (item.isRecording()) {
                    listener?.onItemClick((item.data as RecordingEntity).id)
                }
            }

            optionsButton.setOnClickListener {
                showPopup(activity)
            }
        }

        fun bind(recording: RecordingEntity) {
            name.text = recording.name
            // Call recordings get an icon and no thumbnail; other recordings load a video
            // thumbnail from the local videos directory.
            isCallRecording = recording.type == RecordingType.CALL_RECORDING
            if (isCallRecording) {
                callRecordingIcon.isVisible = true
                // Clearing the drawable stops a recycled view from showing another recording's
                // thumbnail.
                thumbnail.setImageDrawable(null)
            } else {
                callRecordingIcon.isVisible = false
                val loader: ImageLoader = Coil.loader()
                val builder = LoadRequestBuilder(thumbnail.context, loader.defaults)
                        .data(File(videosRootDir, recording.localFileName))
                builder.target(thumbnail)
                builder.error(null)
                loader.load(builder.build())
            }
        }

        /**
         * Builds a fresh menu on every tap; the options shown depend on isCallRecording from the
         * last bind.
         */
        @SuppressLint("RestrictedApi")
        fun showPopup(appCompatActivity: AppCompatActivity) {
            val menu: DashboardItemMenu = if (tablet) {
                DashboardItemMenuPopup(itemView.context, optionsButton)
            } else {
                DashboardItemMenuDialog(itemView.context)
            }
            // PDF export never applies to recordings, and call recordings are left with only
            // delete among the handled actions.
            menu.setExportPdfVisible(false)
            menu.setRenameButtonVisible(!isCallRecording)
            menu.setMoveButtonVisible(!isCallRecording)
            menu.setCopyButtonVisible(!isCallRecording)
            menu.setShareButtonVisible(!isCallRecording)
            menu.setMenuItemClickListener(object : DashboardItemMenu.MenuItemClickListener {
                override fun onMenuItemClick(itemId: Int) {
                    // The recording is looked up by current position when an action is chosen, not
                    // captured at bind time.
                    val position = adapterPosition
                    // Returns early when the listener was removed or the row is no longer in the
                    // adapter.
                    if (listener == null || position == RecyclerView.NO_POSITION) return

                    val recording = getItem(position).data as RecordingEntity

                    when (itemId) {
                        R.id.copyButton -> {
                            AnalyticsUtils.logEvent(
                                    "recording_copy"
                            )
                            listener?.onCopy(recording.id)
                        }
                        R.id.deleteButton -> {
                            listener?.onDelete(recording.id)
                        }
                        R.id.moveButton -> {
                            listener?.onMove(recording.id)
                        }
                        R.id.renameButton -> {
                            listener?.onRename(recording.id, recording.name)
                        }
                        R.id.shareButton -> {
                            AnalyticsUtils.logEvent(
                                    "recording_share"
                            )
                            listener?.onShare(recording.id)
                        }
                    }
                }
            })
            menu.setDismissListener(object : DashboardItemMenu.DismissListener {
                override fun onDismiss() {
                    AnalyticsUtils.logEvent("recording_menu_close")
                }
            })
            // The open event is logged before the menu is shown; the close event comes from the
            // dismiss listener.
            AnalyticsUtils.logEvent("recording_menu_open")
            menu.show(appCompatActivity)
        }
    }

    inner class BoardViewHolder(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail = itemView.findViewById<AspectRatioImageView>(R.id.thumbnail)
        private val lockIcon = itemView.findViewById<ImageView>(R.id.lockIcon)
        private val groupIcon = itemView.findViewById<View>(R.id.groupIcon)
        private val liveIcon = itemView.findViewById<View>(R.id.liveIcon)
        private val name = itemView.findViewById<TextView>(R.id.boardName)
        private val optionsButton = itemView.findViewById<ImageView>(R.id.boardMoreButton)

        /**
         * Captured on each bind so showMenu works on the drawing this row last displayed.
         */
        private var drawing: DrawingEntity? = null

        init {
            thumbnail.setAspectRatio(itemWidth, itemHeight)

            itemView.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = getItem(position)
                if (item.isDrawing()) {
                    listener?.onItemClick((item.data as DrawingEntity).id)
                }
            }

            optionsButton.setOnClickListener {
                showMenu(activity)
            }
        }

        fun bind(drawing: DrawingEntity) {
            name.text = drawing.name
            this.drawing = drawing
            // Shared boards that are not finished are live: they show the group and live icons and
            // hide the options button, while finished boards show the lock icon.
            val hideOptions = drawing.isShared && !drawing.isFinished
            optionsButton.visibility = if (hideOptions) View.GONE else View.VISIBLE
            lockIcon.isVisible = drawing.isFinished
            groupIcon.isVisible = drawing.isShared && !drawing.isFinished
            liveIcon.isVisible = drawing.isShared && !drawing.isFinished

            val hasConnection = NetworkUtil.hasConnection(activity)
            val localImageFile = FileUtility.getImageFileById(activity, drawing.id, FileUtility.FilePathType.STORAGE)
            // The remote thumbnail is used only when online, a URL exists and the local image is
            // more than one second older than the drawing. Example: file at 5_000 and drawing at
            // 7_000 gives 6_000 < 7_000, so the URL is loaded. File.lastModified returns 0 for a
            // missing file, so a missing local image with a positive drawing date also takes this
            // branch.
            if (hasConnection && !TextUtils.isEmpty(drawing.thumbnailURL) && (localImageFile.lastModified() + 1000) < drawing.lastModified) {
                val loader: ImageLoader = Coil.loader()
                val builder = LoadRequestBuilder(thumbnail.context, loader.defaults).data(drawing.thumbnailURL)
                builder.target(thumbnail)
                builder.error(null)
                loader.load(builder.build())
            } else if (localImageFile.exists()) {
                val loader: ImageLoader = Coil.loader()
                val builder = LoadRequestBuilder(thumbnail.context, loader.defaults).data(localImageFile)
                builder.target(thumbnail)
                // Disk caching is turned off for the local file so the image is not served from or
                // stored in Coil's disk cache.
                builder.diskCachePolicy(CachePolicy.DISABLED)
                builder.error(null)
                loader.load(builder.build())
            } else {
                // Clears any bitmap left from the drawing this recycled view showed before.
                this@BoardViewHolder.thumbnail.setImageBitmap(null)
            }
        }

        fun showMenu(appCompatActivity: AppCompatActivity) {
            val menu: DashboardItemMenu = if (tablet) {
                DashboardItemMenuPopup(itemView.context, optionsButton)
            } else {
                DashboardItemMenuDialog(itemView.context)
            }
            // Nothing is shown if the holder has not been bound yet.
            drawing?.let {
                // live shared boards keep the default menu
                if (!it.isShared || it.isFinished) {
                    // Finished boards keep copy and delete but lose rename, share and move.
                    menu.setRenameButtonVisible(!it.isFinished)
                    menu.setShareButtonVisible(!it.isFinished)
                    menu.setMoveButtonVisible(!it.isFinished)
                    // Copying a shared board is labelled as copying it to the user's own boards.
                    menu.setCopyButtonTitle(if (it.isShared) R.string.action_copy_to_my_boards else R.string.action_make_copy)
                    val isEnterprise = Preferences.IS_ENTERPRISE.get(activity, false)
                    val canExportPdf = Preferences.CAN_EXPORT_PDF.get(activity, false)
                    val isSubscriptionUpgradable = Preferences.IS_SUBSCRIPTION_UPGRADABLE.get(activity, false)
                    // Export is offered if the user can export, or is non-enterprise with an
                    // upgradable subscription. Example: not enterprise, upgradable, cannot export
                    // shows the item with a badge on the dialog menu.
                    if ((!isEnterprise && isSubscriptionUpgradable) || canExportPdf) {
                        menu.setExportPdfVisible(true)
                        if (menu is DashboardItemMenuDialog) {
                            menu.setExportPdfBadgeVisible(!canExportPdf)
                        }
                    } else {
                        menu.setExportPdfVisible(false)
                    }
                }
                menu.setMenuItemClickListener(object : DashboardItemMenu.MenuItemClickListener {
                    override fun onMenuItemClick(itemId: Int) {
                        val position = adapterPosition
                        // Actions use the drawing captured at bind, not a fresh lookup; the
                        // position is only checked to ignore rows that have left the adapter.
                        if (listener == null || position == RecyclerView.NO_POSITION) return

                        when (itemId) {
                            R.id.copyButton -> {
                                AnalyticsUtils.logEvent(
                                        "board_copy",
                                        "board_type",
                                        if (it.isShared) {
                                            // board_type is finished for shared finished boards,
                                            // shared for live shared boards and not_shared
                                            // otherwise; delete and export log the same value.
                                            if (it.isFinished) "finished" else "shared"
                                        } else {
                                            "not_shared"
                                        }
                                )
                                listener?.onCopy(it.id)
                            }
                            R.id.deleteButton -> {
                                AnalyticsUtils.logEvent(
                                        "board_delete",
                                        "board_type",
                                        if (it.isShared) {
                                            if (it.isFinished) "finished" else "shared"
                                        } else {
                                            "not_shared"
                                        }
                                )
                                listener?.onDelete(it.id)
                            }
                            R.id.exportPdfButton -> {
                                AnalyticsUtils.logEvent(
                                        "board_export_pdf",
                                        "board_type",
                                        if (it.isShared) {
                                            if (it.isFinished) "finished" else "shared"
                                        } else {
                                            "not_shared"
                                        }
                                )
                                listener?.onExportAsPdf(it.id)
                            }
                            R.id.moveButton -> {
                                listener?.onMove(it.id)
                            }
                            R.id.renameButton -> {
                                listener?.onRename(it.id, it.name)
                            }
                            R.id.shareButton -> {
                                AnalyticsUtils.logEvent(
                                        "boards_board_share"
                                )
                                // Logged with Locale.ENGLISH so the id is formatted the same
                                // whatever the device locale.
                                LogUtils.log(String.format(Locale.ENGLISH, "Share board. id = %d", it.id), this@DashboardAdapter::class.java)
                                listener?.onShare(it.id)
                            }
                        }
                    }
                })
                menu.setDismissListener(object : DashboardItemMenu.DismissListener {
                    override fun onDismiss() {
                        AnalyticsUtils.logEvent("board_menu_close")
                    }
                })
                AnalyticsUtils.logEvent("board_menu_open")
                menu.show(appCompatActivity)
            }
        }
    }
}
