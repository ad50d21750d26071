/*
 * Shows a list of recordings as cards in a RecyclerView, plus a single placeholder card when there
 * is nothing to show. reloadData turns entities into items and hands them to an AsyncListDiffer,
 * which diffs them and updates this adapter. getItemViewType picks the card kind from sentinel ids
 * stamped on blank placeholder entities. RecordingViewHolder then fills either the recording card
 * or the empty card, and builds a per-row dropdown menu. Every user action is reported as a
 * recording id through the optional RecordingListener; the adapter itself changes no data.
 */
package com.zalrorex.liveboard.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.Disposable
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.persistence.room.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.room.entity.RecordingType
import com.zalrorex.liveboard.persistence.room.entity.UploadState
import com.zalrorex.liveboard.persistence.sharedPreferences.Account
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.formatAsFileSize
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.toDateFormat
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconRedesign
import com.zalrorex.liveboard.widget.redesign.card.Card
import com.zalrorex.liveboard.widget.redesign.card.CardInfo
import com.zalrorex.liveboard.widget.redesign.card.CardThumbnail
import com.zalrorex.liveboard.widget.redesign.dropdown.DropDownRecording
import com.zalrorex.liveboard.widget.redesign.emptylistitem.EmptyCardView
import java.io.File

class RecordingsAdapter(
    private val activity: AppCompatActivity,
    private val imageLoader: ImageLoader,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The two sentinel ids are stamped on blank RecordingEntity objects by reloadData and compared
     * as Long against recording.id in getItemViewType. That comparison is the only way a
     * placeholder row is told apart from a real one.
     */
    companion object {
        const val EMPTY_RECORDING_DUMMY_ID: Int = -13
        const val EMPTY_RECORDING_SEARCH_ID: Int = -14
        const val ITEM_TYPE_RECORDING: Int = 0
        const val ITEM_TYPE_SEARCH_EMPTY: Int = 1
        const val ITEM_TYPE_EMPTY_RECORDING: Int = 2
    }

    /**
     * Every use is null-checked, so with no listener set, clicks, share toggles and menu choices
     * do nothing.
     */
    var recordingListener: RecordingListener? = null
    /**
     * Read only inside bindEmptyState, so changing it affects the empty card only the next time
     * that card is bound.
     */
    var isGroupOwner: Boolean = false

    /**
     * Rows are matched by recording id. Only the listed fields decide whether a matched row is
     * rebound, so the two checks must stay consistent with what bind displays.
     */
    private val diffCallback = object : DiffUtil.ItemCallback<Item>() {

        // A placeholder and a real recording never match because their ids differ. Two
        // placeholders with the same sentinel id count as the same row.
        override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean =
            if (oldItem is RecordingItem && newItem is RecordingItem)
                oldItem.recording.id == newItem.recording.id
            else false

        // Only these fields count as content. Changes to fields not listed, such as groupId,
        // ownerId or createdDate, do not by themselves rebind a row already on screen.
        override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
            if (oldItem is RecordingItem && newItem is RecordingItem) {
                val oldRecording = oldItem.recording
                val newRecording = newItem.recording

                return oldRecording.name == newRecording.name &&
                        oldRecording.shared == newRecording.shared &&
                        oldRecording.serverId == newRecording.serverId &&
                        oldRecording.status == newRecording.status &&
                        oldRecording.fileSize == newRecording.fileSize &&
                        oldRecording.localFileName == newRecording.localFileName &&
                        oldRecording.thumbnailUrl == newRecording.thumbnailUrl &&
                        oldRecording.uploadState == newRecording.uploadState
            }

            // Only reached if an Item is not a RecordingItem, which forces a rebind.
            return false
        }
    }

    sealed interface Item

    /**
     * The entity is wrapped rather than copied. Changing recording on an item already submitted
     * bypasses the diff.
     */
    class RecordingItem(var recording: RecordingEntity) : Item

    private val inflater = LayoutInflater.from(activity)
    /**
     * Diffing runs off the main thread. currentList only changes once a submitted list is
     * committed, and getItemCount, getItemViewType and getItem all read that committed list.
     */
    private val list = AsyncListDiffer(this, diffCallback)

    /**
     * Returns the committed list, not a list still being diffed after reloadData.
     */
    fun getCurrentList(): List<Item> {
        return list.currentList
    }

    /**
     * Both branches build the same holder class and differ only in layout. A holder from the empty
     * layout is then bound with bindEmptyState or bindEmptySearchState, never with bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_TYPE_RECORDING) {
            val view = inflater.inflate(R.layout.item_collection_card_view, parent, false)
            RecordingViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_collaction_empty_card_view, parent, false)
            RecordingViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return list.currentList.size
    }

    /**
     * Example: an item whose id is -14 maps to ITEM_TYPE_SEARCH_EMPTY, -13 maps to
     * ITEM_TYPE_EMPTY_RECORDING, and any other id maps to ITEM_TYPE_RECORDING.
     */
    override fun getItemViewType(position: Int): Int {
        val item = list.currentList[position]
        return if (item is RecordingItem) {
            when (item.recording.id) {
                EMPTY_RECORDING_DUMMY_ID.toLong() -> ITEM_TYPE_EMPTY_RECORDING
                EMPTY_RECORDING_SEARCH_ID.toLong() -> ITEM_TYPE_SEARCH_EMPTY
                else -> ITEM_TYPE_RECORDING
            }
        } else {
            ITEM_TYPE_EMPTY_RECORDING
        }
    }

    /**
     * Dispatch uses the holder's view type, so the cast to RecordingItem only runs for real
     * recordings. ITEM_TYPE_SEARCH_EMPTY reaches the else branch.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RecordingViewHolder) {
            when (holder.itemViewType) {
                ITEM_TYPE_RECORDING -> {
                    val item = getItem(position) as RecordingItem
                    holder.bind(item.recording)
                }

                ITEM_TYPE_EMPTY_RECORDING -> {
                    holder.bindEmptyState()
                }

                else -> holder.bindEmptySearchState()

            }
        }
    }

    /**
     * An empty input list yields exactly one placeholder item. A non-empty search string picks the
     * no-results card; a null or empty search string picks the plain empty card.
     */
    fun reloadData(recordings: List<RecordingEntity>, searchParam: String?) {
        if (recordings.isEmpty()) {
            if (!searchParam.isNullOrEmpty()) {
                list.submitList(listOf(RecordingItem(RecordingEntity().apply {
                    id = EMPTY_RECORDING_SEARCH_ID.toLong()
                })))
                return
            }

            list.submitList(listOf(RecordingItem(RecordingEntity().apply {
                id = EMPTY_RECORDING_DUMMY_ID.toLong()
            })))

            return

        }
        // Each entity is wrapped as is; list order is kept, so any sorting must happen before this
        // call.
        val items = recordings.map { RecordingItem(it) }.toList()

        // The callback runs after the new list is committed. The placeholder branches above return
        // without calling onSortComplete.
        list.submitList(items) {
            recordingListener?.onSortComplete()
        }
    }

    /**
     * The cast is to the list's own element type and cannot fail; callers still cast the result to
     * RecordingItem themselves.
     */
    private fun getItem(position: Int): Item = list.currentList[position] as Item


    /**
     * Views are looked up when binding rather than when the holder is built, because one class
     * serves two layouts. recordingView stays null in a holder that was only ever bound as a
     * placeholder.
     */
    inner class RecordingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        CardThumbnail.Listener {
        private var recordingView: Card? = null
        private var emptyRecordingView: EmptyCardView? = null
        private var requestDisposable: Disposable? = null
        /**
         * Set by bind and updateState. showMenu and showMemberUi read this copy, not the adapter
         * list.
         */
        var recording: RecordingEntity? = null

        override fun onItemClick() {
            onItemClickAction()
        }

        /**
         * absoluteAdapterPosition is NO_POSITION while the row is being removed or the list is
         * changing, so a late click is dropped instead of indexing a stale position.
         */
        fun onItemClickAction() {
            val pos = this.absoluteAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return
            recordingListener?.onItemClick(((getItem(pos)) as RecordingItem).recording.id)
        }

        /**
         * The wording depends on isGroupOwner; the icon, the hidden action button and the hidden
         * cursors are the same in both cases.
         */
        fun bindEmptyState() {
            emptyRecordingView = itemView.findViewById(R.id.empty_card_item_view)
            emptyRecordingView?.apply {
                this.setTitleImage(R.drawable.ic_video_outline)
                if (isGroupOwner) {
                    val emptyTitleOwner =
                        this.resources.getString(R.string.empty_recording_cart_owner_title)
                    this.setTitle(emptyTitleOwner)
                    val emptyDescriptionOwner =
                        this.resources.getString(R.string.empty_recording_cart_owner_description)
                    this.setSubTitle(emptyDescriptionOwner)
                } else {
                    val emptyTitleParticipant =
                        this.resources.getString(R.string.empty_recording_cart_participant_title)
                    val emptyDescriptionParticipant =
                        this.resources.getString(R.string.empty_recording_cart_participant_description)
                    this.setTitle(emptyTitleParticipant)
                    this.setSubTitle(emptyDescriptionParticipant)

                }
                this.hideActionButton()
                this.hideCursors()
            }
            emptyRecordingView?.visibility = View.VISIBLE
            // A no-op in placeholder holders, where bind never ran and recordingView is null.
            recordingView?.visibility = View.GONE
        }

        /**
         * Unlike bindEmptyState, this does not change the visibility of either view.
         */
        fun bindEmptySearchState() {
            emptyRecordingView = itemView.findViewById(R.id.empty_card_item_view)
            emptyRecordingView?.apply {
                this.setTitleImage(R.drawable.ic_search)
                val title = this.resources.getString(R.string.search_no_result_found_title)
                this.setTitle(title)
                val description =
                    this.resources.getString(R.string.search_no_result_found_description)
                this.setSubTitle(description)
                this.hideActionButton()
                this.hideCursors()
            }
        }

        /**
         * The work runs in a fixed order: thumbnail, card listeners, text, owner or member UI, and
         * finally updateState for the upload icon.
         */
        fun bind(recording: RecordingEntity) {
            recordingView = itemView.findViewById(R.id.card_item_view)
            this.recording = recording
            recordingView?.cardThumbnail?.apply {
                setRecordingListeners()
                showThumbnailButton()
                hideThumbnailBadge()
                requestDisposable?.dispose()

                // A remote thumbnail URL takes priority over the local video file. When both are
                // null, no image call is made.
                when {
                    recording.thumbnailUrl != null -> {
                        setThumbnailImage(recording.thumbnailUrl!!, imageLoader)
                    }

                    recording.localFileName != null -> {
                        // The local file is resolved inside the current account's VIDEOS
                        // directory, by file name.
                        val file = File(
                            FileManager.getInstance(activity)
                                .getAccountDir(FileManager.AccountFilesDir.VIDEOS),
                            recording.localFileName!!
                        )
                        setThumbnailImage(file, imageLoader)
                    }

                }


            }
            recordingView?.cardInfo?.apply {
                // The anonymous listener captures the recording passed to bind, so taps act on the
                // entity that was last bound.
                lisetner = object : CardInfo.Listener {

                    override fun onStartIconListener(view: View) {
                        val listener = recordingListener
                        val recordingId = recording.id

                        // A recording with no groupId only offers sharing with users. Only group
                        // recordings toggle group sharing.
                        if (recording.groupId == null) {
                            listener?.onShareWithUsers(recordingId)
                            return
                        }

                        val isShared = recording.shared
                        // The new sharing state is the opposite of the current one. Example: with
                        // shared = true, sharingTo is false, the event logged is
                        // "recording_stop_in_group_sharing", and onShareInGroup gets false.
                        val sharingTo = !isShared

                        AnalyticsUtils.logEvent(
                            if (sharingTo) {
                                "recording_share_in_group"
                            } else {
                                "recording_stop_in_group_sharing"
                            }
                        )

                        listener?.onShareInGroup(recordingId, sharingTo)
                    }

                    override fun onEndIconListener(view: View) {
                        // Opens the dropdown anchored to the tapped icon, then dismisses any open
                        // soft keyboard.
                        showMenu(view)
                        itemView.hideKeyboard()
                    }

                }
            }

            recordingView?.cardInfo?.apply {
                recording.name?.let {
                    setHeaderTitle(it)
                }

                // The !! throws if toDateFormat returns null for createdDate.
                val createdDate = recording.createdDate.toDateFormat()!!
                setEndSubTitle(createdDate)

                val fileSize = { recording.fileSize.formatAsFileSize }
                val recordedFileSize = recording.fileSize
                var displayFileSize = fileSize()

                // A size of 0 means it was never stored; fall back to the local file's size
                if (recordedFileSize == 0L) {
                    // Only reached when the stored size is 0. Example: stored fileSize 0 with a
                    // 2048-byte local file shows the formatted 2048. File.length() returns 0 for a
                    // missing file, so the text then stays at a zero size.
                    recording.localFileName?.let {
                        val videoDirectory = FileManager.getInstance(activity)
                            .getAccountDir(FileManager.AccountFilesDir.VIDEOS)
                        val file = File(videoDirectory, it)
                        displayFileSize = file.length().formatAsFileSize
                    }
                }

                setDescription(displayFileSize)
                setBodyStartIcon(R.drawable.ic_video_outline)

                hideHeaderStartIcon()
                setHeaderEndIcon(R.drawable.ic_menu_dots)
                val currentAccount = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()

                // With no current account the right side is null, so the owner UI is chosen only
                // when ownerId is null too.
                if (recording.ownerId == currentAccount?.accountId) {
                    showOwnerUi(currentAccount)
                } else {
                    showMemberUi()
                }
            }

            // updateState also reassigns recording, to the same entity here.
            updateState(recording)
        }

        /**
         * The thumbnail listener and a plain click on the thumbnail view both lead to
         * onItemClickAction.
         */
        private fun setRecordingListeners() {
            recordingView?.cardThumbnail?.apply {
                listener = object : CardThumbnail.Listener {
                    override fun onItemClick() {
                        onItemClickAction()
                    }

                }

                setOnClickListener {
                    onItemClickAction()
                }
            }
        }

        /**
         * The account parameter is not read. The returned CardInfo is ignored by bind.
         */
        private fun showOwnerUi(account: Account?): CardInfo? {
            recordingView?.cardInfo?.apply {
                hideAvatar()

                val ownerText = this.resources.getString(R.string.recording_name_for_owner)
                setStartSubtitle(ownerText)
            }

            return recordingView?.cardInfo
        }


        /**
         * The avatar image comes from the owner's group contact; the fallback icon is built from
         * the recording's name.
         */
        private fun showMemberUi(): CardInfo? {
            recordingView?.cardInfo?.apply {

                showAvatar()
                // A null ownerId becomes an empty id for the image lookup.
                val participantId = recording?.ownerId ?: ""
                val contactImage = GroupContactManager(context)
                    .getContact(participantId)
                    ?.imageUrl
                val participantName = createParticipantDefaultIconRedesign(context, recording?.name)
                recordingView?.cardInfo?.apply {
                    avatar?.setAvatarImage(
                        contactImage,
                        participantName,

                        )
                }

                // Hides the menu-dots icon that bind set, so member rows lose it.
                makeHeaderStartIconInvisible()
                makeHeaderEndIconInvisible()

                val participant =
                    GroupContactManager(context).getContact(recording?.ownerId.toString())?.name


                // When the contact is not found, the start subtitle is not set by this call.
                if (participant != null) {
                    setStartSubtitle(participant)
                }

            }
            return recordingView?.cardInfo
        }


        /**
         * Menu entries are shown or hidden from ownership, server link, account permissions and
         * upload state. Nothing opens if there is no listener or no valid adapter position.
         */
        fun showMenu(view: View) {
            val pos = this.absoluteAdapterPosition
            val listener = recordingListener

            if (listener == null || pos == RecyclerView.NO_POSITION) return

            val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()

            // A recording without an ownerId counts as the user's own.
            val isUserOwner = recording?.ownerId?.let { it == account?.accountId } ?: true
            val hasServerIntegration = recording?.serverId != null
            // Because ?: binds tighter than ||, this reads !hasServerIntegration || (permission ?:
            // true). A missing account therefore grants both edit and delete.
            val canEditVideo = !hasServerIntegration || account?.canEditServerRecording ?: true
            val canDeleteVideo = !hasServerIntegration || account?.canDeleteServerRecording ?: true

            recording?.apply {
                var menu: PopupWindow = DropDownRecording(activity, null).setPopUpWindow()
                val dropDown = menu.contentView as DropDownRecording

                // Every state except UPLOADING counts as uploaded here, including NOT_UPLOADED.
                val uploaded = uploadState !== UploadState.UPLOADING

                val isCloudVideo = groupId != null
                val canEditInThisDevice = uploaded && isUserOwner
                val canEditInCloud = canEditInThisDevice && (!hasServerIntegration || canEditVideo)

                // Start from an empty menu, then show only the applicable items
                dropDown.hideAllItems()
                // Share-with-users and the two group-sharing entries exclude each other. A group
                // recording shows exactly one of share and stop, based on shared.
                dropDown.setShareOthersVisibility(!isCloudVideo)
                dropDown.setShareGroupVisibility(isCloudVideo && !shared)
                dropDown.setStopShareVisibility(isCloudVideo && shared)
                dropDown.setRenameVisibility(canEditInCloud)
                dropDown.setDuplicateVisibility(true)
                dropDown.setShareFileVisibility(uploaded && isUserOwner)
                dropDown.setMoveVisibility(canEditInCloud)
                // Owner-based default that the when below overrides for the three known upload
                // states.
                dropDown.setUploadVisibility(isUserOwner)
                dropDown.setCancelUploadVisibility(isUserOwner && !uploaded)

                // Example: a non-owner's NOT_UPLOADED recording still shows Upload, because this
                // line overrides the owner check. UPLOADING and UPLOADED always hide it.
                when (uploadState) {
                    UploadState.NOT_UPLOADED -> dropDown.setUploadVisibility(true)
                    UploadState.UPLOADING -> dropDown.setUploadVisibility(false)
                    UploadState.UPLOADED -> dropDown.setUploadVisibility(false)
                    else -> {}
                }
                dropDown.setDownloadVisibility(isUserOwner)

                // Example: an owned, server-linked, UPLOADED recording whose account has
                // canDeleteServerRecording = false gets no Delete entry.
                dropDown.setDeleteVisibility(
                    isUserOwner &&
                            (serverId == null || canDeleteVideo) &&
                            uploadState != UploadState.UPLOADING
                )
                // Item callbacks and dismiss handling are attached to the popup returned by this
                // second call, and that is the popup shown.
                menu = dropDown.setPopUpWindow()
                val menuList: DropDownRecording = menu.contentView as DropDownRecording
                // Inside recording?.apply, this.id is the bound recording's id. Every choice
                // closes the popup after the listener call.
                menuList.onItemAddedListener = {
                    when (it) {
                        DropDownRecording.RecordingMenuItems.SHARE_OTHERS -> {
                            listener.onShareWithUsers(this.id)
                        }

                        DropDownRecording.RecordingMenuItems.SHARE_GROUP -> {
                            AnalyticsUtils.logEvent("recording_share_in_group")
                            listener.onShareInGroup(this.id, true)
                        }

                        DropDownRecording.RecordingMenuItems.STOP_SHARING -> {
                            AnalyticsUtils.logEvent("recording_stop_in_group_sharing")
                            listener.onShareInGroup(this.id, false)
                        }

                        DropDownRecording.RecordingMenuItems.RENAME -> {
                            listener.onRename(this.id, this.name)
                        }

                        DropDownRecording.RecordingMenuItems.DUPLICATE -> {
                            AnalyticsUtils.logEvent(
                                "recording_copy",
                                "recording_type",
                                if (this.type == RecordingType.CALL_RECORDING) {
                                    "call_recording"
                                } else {
                                    "screen_recording"
                                }
                            )
                            listener.onCopy(this.id)
                        }

                        DropDownRecording.RecordingMenuItems.SHARE_FILE -> {
                            AnalyticsUtils.logEvent("recording_share")
                            listener.onShareFile(this.id)
                        }

                        DropDownRecording.RecordingMenuItems.MOVE -> {
                            listener.onMove(this.id)
                        }

                        DropDownRecording.RecordingMenuItems.UPLOAD -> {
                            AnalyticsUtils.logEvent("recording_upload")
                            listener.onUpload(this.id)
                        }

                        DropDownRecording.RecordingMenuItems.CANCEL_UPLOAD -> {
                            AnalyticsUtils.logEvent("recording_upload_cancel")
                            listener.onCancelUpload(this.id)
                        }

                        DropDownRecording.RecordingMenuItems.DOWNLOAD -> {
                            AnalyticsUtils.logEvent("recording_export")
                            listener.onExport(this.id)
                        }

                        DropDownRecording.RecordingMenuItems.DELETE -> {
                            listener.onDelete(this.id)
                        }

                        else -> {}
                    }
                    menu.dismiss()
                }

                menu.setOnDismissListener {
                    AnalyticsUtils.logEvent("recording_menu_close")
                }

                menu.setOnDismissListener {
                    AnalyticsUtils.logEvent("recording_menu_close")
                }

                AnalyticsUtils.logEvent("recording_menu_open")
                menu.overlapAnchor = true
                // With overlapAnchor set and zero offsets, the menu opens over the tapped view
                // rather than below it.
                menu.showAsDropDown(view, 0, 0)
            }

        }

        /**
         * Sets only the thumbnail state icon. Any upload state other than the three handled leaves
         * the icon as it was.
         */
        fun updateState(recording: RecordingEntity) {
            this.recording = recording

            when (recording.uploadState) {

                UploadState.NOT_UPLOADED -> {
                    recordingView?.cardThumbnail?.apply {
                        hideThumbnailStateIcon()
                    }
                }

                UploadState.UPLOADING -> {
                    recordingView?.cardThumbnail?.apply {
                        setThumbnailStateIcon(R.drawable.ic_upload_process)
                    }
                }

                UploadState.UPLOADED -> {
                    recordingView?.cardThumbnail?.apply {
                        setThumbnailStateIcon(R.drawable.ic_upload_succes)
                    }
                }

                else -> {}
            }

        }
    }

    /**
     * Each id is a RecordingEntity.id taken from a real row. onShareInGroup receives the requested
     * new sharing state, and onSortComplete fires only after a non-empty list is committed.
     */
    interface RecordingListener {
        fun onItemClick(id: Long)
        fun onRename(id: Long, name: String?)
        fun onDelete(id: Long)
        fun onExport(id: Long)
        fun onUpload(id: Long)
        fun onCopy(id: Long)
        fun onCancelUpload(id: Long)
        fun onShareFile(id: Long)
        fun onSortComplete()
        fun onMove(id: Long)
        fun onShareWithUsers(id: Long)
        fun onShareInGroup(id: Long, selected: Boolean)
    }
}
