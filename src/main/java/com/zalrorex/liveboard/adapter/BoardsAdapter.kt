/*
 * Shows boards as cards in a RecyclerView and adds placeholder cards for an empty list or an empty
 * search. Callers feed rows through reloadList or reloadFetchedList, and AsyncListDiffer diffs
 * them before updating the adapter. getItemViewType maps the two sentinel ids to placeholder view
 * types. onBindViewHolder then sends each BoardViewHolder to the matching bind method. For real
 * boards, updateThumbnail picks the owner or member layout from the accountConfig snapshot and
 * chooses a remote or local thumbnail, and menu choices go to the Listener with the board id.
 */
package com.zalrorex.liveboard.adapter

import android.app.Application
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.persistence.models.DrawingMeta
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.getEditedTimeAgo
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconRedesign
import com.zalrorex.liveboard.util.toDateFormat
import com.zalrorex.liveboard.widget.redesign.card.Card
import com.zalrorex.liveboard.widget.redesign.card.CardInfo
import com.zalrorex.liveboard.widget.redesign.dropdown.DropDownBoard
import com.zalrorex.liveboard.widget.redesign.emptylistitem.EmptyCardView

/**
 * The Context is used for inflation, file thumbnails, network checks and popups, and showMemberUi
 * casts its applicationContext to Application.
 */
open class BoardsAdapter(private val activity: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The two negative ids go inside fake DrawingMeta rows so that getItemViewType can tell
     * placeholder rows from real boards.
     */
    companion object {
        const val ITEM_TYPE_BOARD = 0
        const val ITEM_TYPE_EMPTY = 2
        const val ITEM_TYPE_SEARCH_EMPTY = 3
        const val ADD_BOARD_DUMMY_ID = -12
        const val EMPTY_SEARCH_ID = -13
    }

    /**
     * Placeholder rows are also BoardItems, so two search-empty rows with the same sentinel id
     * count as the same item.
     */
    private val diffCallback = object : DiffUtil.ItemCallback<Item>() {
        override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
            return oldItem is BoardItem && newItem is BoardItem &&
                    oldItem.drawingMeta.id == newItem.drawingMeta.id
        }

        // Only these fields are compared, so a change to another field such as thumbnailURL or
        // createdDate does not by itself cause a rebind.
        override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
            return if (oldItem is BoardItem && newItem is BoardItem) {
                oldItem.drawingMeta.id == newItem.drawingMeta.id &&
                        oldItem.drawingMeta.isFinished == newItem.drawingMeta.isFinished &&
                        oldItem.drawingMeta.isShared == newItem.drawingMeta.isShared &&
                        oldItem.drawingMeta.name == newItem.drawingMeta.name &&
                        oldItem.drawingMeta.firstPageNumber == newItem.drawingMeta.firstPageNumber &&
                        oldItem.drawingMeta.ownerId == newItem.drawingMeta.ownerId &&
                        oldItem.drawingMeta.lastModified == newItem.drawingMeta.lastModified
            } else false
        }
    }

    /**
     * The hosting screen implements these callbacks, and onSortComplete runs only after a
     * non-empty list has been committed.
     */
    interface Listener {
        fun onOpen(id: Long)
        fun onRename(id: Long, name: String?)
        fun onCopy(id: Long)
        fun onDelete(id: Long)
        fun onMove(id: Long)
        fun onExportAsPdf(id: Long)
        fun onShareAsJpeg(id: Long)
        fun onCreateBoard()
        fun onSortComplete()
    }

    protected val inflater = LayoutInflater.from(activity)
    /**
     * submitList diffs off the main thread, so currentList can still hold the previous list until
     * the diff for a newly submitted one is done.
     */
    protected val list = AsyncListDiffer(this, diffCallback)

    /**
     * This snapshot is compared by data-class equality in reloadAccountConfig, and its accountId
     * decides between the owner and member layouts and whether rename and move are allowed.
     */
    private var accountConfig: AccountConfig = AccountConfig()
    /**
     * This stays false until the first reload call, and while it is false every row reports
     * ITEM_TYPE_BOARD; nothing here sets it back to false.
     */
    private var dateViewEnabled = false

    var listener: Listener? = null
    /**
     * bindEmptyState reads these two flags, but changing them does not rebind anything, so the
     * placeholder only changes after a reload or a notify.
     */
    var isGroupOwner: Boolean = false
    var isInGroup: Boolean = false

    interface Item

    data class BoardItem(
        var drawingMeta: DrawingMeta
    ) : Item

    private data class AccountConfig(
        var accountId: String? = null,
        var canEditBoard: Boolean = true,
        var canDeleteBoard: Boolean = true,
        var isEnterprise: Boolean = false,
        var canExportPdf: Boolean = false
    )

    // Current list viewed as board items, without copying
    @Suppress("UNCHECKED_CAST")
    fun getList(): List<BoardItem> = list.currentList as List<BoardItem>

    /**
     * All three view types use BoardViewHolder, and the two empty types share one layout and
     * differ only in which bind method runs; any other type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE_BOARD -> {
                val view = inflater.inflate(R.layout.item_collection_card_view, parent, false)
                BoardViewHolder(view)
            }
            //Empty Card View
            ITEM_TYPE_EMPTY -> {
                val view = inflater.inflate(R.layout.item_collaction_empty_card_view, parent, false)
                BoardViewHolder(view)
            }
            // Empty Card View for Search
            ITEM_TYPE_SEARCH_EMPTY -> {
                val view = inflater.inflate(R.layout.item_collaction_empty_card_view, parent, false)
                BoardViewHolder(view)
            }
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Example: with dateViewEnabled true, a row with id -13 gives ITEM_TYPE_SEARCH_EMPTY (3), id
     * -12 gives ITEM_TYPE_EMPTY, any other id gives ITEM_TYPE_BOARD, and an item that is not a
     * BoardItem falls back to ITEM_TYPE_EMPTY.
     */
    override fun getItemViewType(position: Int): Int {
        if (dateViewEnabled) {
            val task = list.currentList[position] as Item
            return when (task) {
                is BoardItem -> {
                    when (task.drawingMeta.id) {
                        ADD_BOARD_DUMMY_ID.toLong() -> {
                            ITEM_TYPE_EMPTY
                        }
                        EMPTY_SEARCH_ID.toLong() -> {
                            ITEM_TYPE_SEARCH_EMPTY
                        }
                        else -> {
                            ITEM_TYPE_BOARD
                        }
                    }
                }
                else -> ITEM_TYPE_EMPTY
            }
        }
        return ITEM_TYPE_BOARD
    }

    override fun getItemCount(): Int = list.currentList.size

    /**
     * This is an unchecked cast, and callers that need the board cast the result again to
     * BoardItem.
     */
    protected fun getItem(position: Int) = list.currentList[position] as Item

    /**
     * Holders that are not BoardViewHolder are left untouched.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BoardViewHolder -> {
                when (holder.itemViewType) {
                    ITEM_TYPE_BOARD -> getItem(position).let {
                        holder.bind((it as BoardItem).drawingMeta)
                    }
                    ITEM_TYPE_EMPTY -> {
                        holder.bindEmptyState()
                    }
                    ITEM_TYPE_SEARCH_EMPTY -> {
                        holder.bindEmptySearchState()
                    }
                    else -> {
                        holder.bindEmptyState()
                    }
                }
            }
        }
    }

    /**
     * An empty list with searchParam "abc" shows the search-empty row, while an empty list with a
     * null or "" searchParam shows the add-board row; only the non-empty branch calls
     * onSortComplete after the commit.
     */
    fun reloadList(drawings: List<DrawingMeta>, searchParam: String?) {
        dateViewEnabled = true
        if (drawings.isEmpty()) {
            // Show a search empty state
            if (!searchParam.isNullOrEmpty()) {
                list.submitList(listOf(BoardItem(DrawingMeta(EMPTY_SEARCH_ID.toLong()))))
            } else {
                list.submitList(listOf(BoardItem(DrawingMeta(ADD_BOARD_DUMMY_ID.toLong()))))
            }
        } else {
            list.submitList(drawings.map {
                BoardItem(it)
            }) {
                listener?.onSortComplete()
            }
        }
    }

    /**
     * This works like reloadList for items that are already wrapped, but it has no search case, so
     * an empty list always shows the add-board placeholder.
     */
    fun reloadFetchedList(items: List<BoardItem>) {
        dateViewEnabled = true
        if (items.isEmpty()) {
            list.submitList(listOf(BoardItem(DrawingMeta(ADD_BOARD_DUMMY_ID.toLong()))))
        } else {
            list.submitList(items) {
                listener?.onSortComplete()
            }
        }
    }

    /**
     * If there is no current account, the defaults stay: no account id, edit and delete allowed.
     * All rows are rebound only when some field differs from the previous snapshot.
     */
    fun reloadAccountConfig() {
        val config = AccountConfig()
        AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.apply {
            config.accountId = accountId
            config.canEditBoard = canEditSession
            config.canDeleteBoard = canDeleteSession
            config.isEnterprise = isEnterprise
            config.canExportPdf = canExportPDF
        }
        if (accountConfig != config) {
            accountConfig = config
            notifyDataSetChanged()
        }
    }

    /**
     * One holder class serves both board cards and placeholder cards, and board keeps the
     * DrawingMeta that updateThumbnail and showMenu later read.
     */
    inner class BoardViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private var boardView: Card? = null
        private var emptyBoardView: EmptyCardView? = null
        var board: DrawingMeta? = null
            private set

        /**
         * The click handler reads the position at click time instead of capturing drawingMeta, so
         * a moved row opens whichever board now sits at its position; clicks at NO_POSITION are
         * ignored.
         */
        fun bind(drawingMeta: DrawingMeta) {
            boardView = itemView.findViewById(R.id.card_item_view)

            boardView?.setOnClickListener {
                val position = absoluteAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onOpen(getItem(position).let { (it as BoardItem).drawingMeta.id })
                }
            }

            // If name is null, the title is not set, so a recycled view keeps its earlier title.
            drawingMeta.name?.let { name ->
                boardView?.cardInfo?.setHeaderTitle(name)
            }

            board = drawingMeta
            // A shared, finished board gets status 1, a shared, unfinished board gets 0 and an
            // unshared board hides the badge; getBoardState splits the states the same way.
            if (drawingMeta.isShared) {
                if (drawingMeta.isFinished) {
                    boardView?.cardThumbnail?.thumbnailBadge?.setStatus(1)
                } else {
                    boardView?.cardThumbnail?.thumbnailBadge?.setStatus(0)
                }
            } else {
                boardView?.cardThumbnail?.hideThumbnailBadge()
            }
            updateThumbnail()
        }

        fun bindEmptyState() {
            emptyBoardView = itemView.findViewById(R.id.empty_card_item_view)
            emptyBoardView?.apply {
                setTitleImage(R.drawable.ic_new_board)
                // Owners see the create-board button, participants see other text and no button,
                // and cursors show only when the user is not in a group.
                if (isGroupOwner) {
                    setTitle(resources.getString(R.string.empty_board_cart_owner_title))
                    setSubTitle(resources.getString(R.string.empty_board_cart_owner_description))
                    setActionButtonText(resources.getString(R.string.boards_fragment_empty_state_button_text))
                } else {
                    setTitle(resources.getString(R.string.empty_board_cart_participant_title))
                    setSubTitle(resources.getString(R.string.empty_board_cart_participant_description))
                    hideActionButton()
                }
                if (isInGroup) {
                    hideCursors()
                } else {
                    showCursors()
                }
                setActionListener {
                    listener?.onCreateBoard()
                }
            }
        }

        /**
         * For the search placeholder, the action button and cursors are always hidden and no
         * action listener is set here.
         */
        fun bindEmptySearchState() {
            emptyBoardView = itemView.findViewById(R.id.empty_card_item_view)
            emptyBoardView?.apply {
                setTitleImage(R.drawable.ic_search)
                setTitle(resources.getString(R.string.search_no_result_found_title))
                setSubTitle(resources.getString(R.string.search_no_result_found_description))
                hideActionButton()
                hideCursors()
            }
        }

        /**
         * The avatar is hidden and the subtitle is a fixed owner label; updateThumbnail ignores
         * the returned CardInfo.
         */
        private fun showOwnerUi(): CardInfo? {
            var cardInfo: CardInfo? = null
            boardView?.cardInfo?.also { info ->
                info.hideAvatar()
                cardInfo = info.apply {
                    setStartSubtitle(resources.getString(R.string.board_name_for_owner))
                }
            }
            return cardInfo
        }

        /**
         * The owner's avatar comes from group contacts, with a default icon built from the name as
         * fallback. If the contact is unknown, a group-contacts sync is started for that owner and
         * the subtitle is not changed in this bind.
         */
        private fun showMemberUi(): CardInfo? {
            var cardInfo: CardInfo? = null
            boardView?.cardInfo?.also { info ->
                info.showAvatar()
                // A null ownerId becomes "" for the image lookup, while the name lookup below uses
                // toString(), which turns a null id into the text "null".
                val ownerId = board?.ownerId ?: ""
                val contactManager = GroupContactManager(info.context)

                val name = contactManager.getContact(board?.ownerId.toString())?.name
                val userImageUrl = GroupContactManager(info.context).getContact(ownerId)?.imageUrl

                info.setAvatar(userImageUrl, createParticipantDefaultIconRedesign(info.context, name))
                info.makeHeaderStartIconInvisible()
                if (name != null) {
                    cardInfo = info.apply {
                        setStartSubtitle(name)
                    }
                } else {
                    SyncTaskExecutor.getInstance(activity.applicationContext as Application)
                                .syncGroupsContacts(board?.ownerId)
                    cardInfo = info
                }
            }
            return cardInfo
        }

        /**
         * This does nothing until bind has set board, and each call sets the dates, description,
         * icons, menu listener, owner or member layout and thumbnail.
         */
        fun updateThumbnail() {
            board?.let { board ->
                val hasNetwork = hasNetworkConnection(activity)
                // The remote thumbnail is only considered when the device has a network connection
                // and the URL is not null or empty.
                val hasThumb = hasNetwork && !board.thumbnailURL.isNullOrEmpty()

                // A local page thumbnail is looked up only when firstPageNumber is set.
                val sketchDrawable = board.firstPageNumber?.let { pageNumber ->
                    FileManager.getInstance(activity).getPageThumbnail(board.id, pageNumber)
                }

                val card = boardView?.cardInfo
                // The !! throws if toDateFormat returns null.
                card?.setEndSubTitle(board.createdDate.toDateFormat()!!)
                card?.setDescription(
                    card.resources.getString(
                        R.string.board_edit_time,
                        card.resources.getEditedTimeAgo(board.lastModified)
                    )
                )
                card?.setBodyStartIcon(R.drawable.ic_new_board)
                card?.hideHeaderStartIcon()
                card?.setHeaderEndIcon(R.drawable.ic_menu_dots)
                // The listener is replaced on every call, so the menu icon always opens the menu
                // for this holder's current board.
                boardView?.cardInfo?.lisetner = object : CardInfo.Listener{
                    override fun onStartIconListener(view: View) {}

                    override fun onEndIconListener(view: View) {
                        showMenu(view)
                        itemView.hideKeyboard()
                    }
                }

                val accountId = accountConfig.accountId
                // When there is no account, accountId is null, so a board whose ownerId is also
                // null gets the owner layout.
                if (board.ownerId == accountId) {
                    showOwnerUi()
                } else {
                    showMemberUi()
                }

                // Example: with the local file at 5000 and the board at 7000, 6000 < 7000, so the
                // URL is used; with the local file at 6500, 7500 is not below 7000, so the local
                // sketch is used. Without a network, the sketch is passed even when it is null.
                if (hasThumb && (sketchDrawable == null || sketchDrawable.lastModified() + 1000 < board.lastModified)) {
                    boardView?.cardThumbnail?.setThumbnailImage(board.thumbnailURL, ImageLoader(itemView.context))
                } else {
                    boardView?.cardThumbnail?.setThumbnailImage(sketchDrawable, ImageLoader(itemView.context))
                }

            }
        }

        fun showMenu(anchorView: View?) {
            // The menu only opens after bind has set board, and it keeps that board for every
            // choice.
            val board = board ?: return

            var popup = DropDownBoard(activity, null).setPopUpWindow()
            // Rename and move are allowed when there is no account id or when the account owns the
            // board; the other items are always shown.
            val hasAccessToEditAndMove = accountConfig.accountId == null || board.ownerId == accountConfig.accountId

            val dropDownBoard = popup.contentView as DropDownBoard
            dropDownBoard.hideAllItems()
            dropDownBoard.setRenameVisibility(hasAccessToEditAndMove)
            dropDownBoard.setDuplicateVisibility(true)
            dropDownBoard.setExportPdfVisibility(true)
            dropDownBoard.setExportJpegVisibility(true)
            dropDownBoard.setMoveVisibility(hasAccessToEditAndMove)
            dropDownBoard.setDeleteVisibility(true)
            // Rebuild the popup so it reflects the visibility changes above
            popup = dropDownBoard.setPopUpWindow()

            popup.apply {
                // Each choice forwards the board id and then dismisses the popup; duplicate, PDF
                // export, JPEG share and delete also log an analytics event, and duplicate, PDF
                // export and delete add the board state.
                dropDownBoard.onItemAddedListener = { menuItem ->

                    when (menuItem) {
                        DropDownBoard.BoardMenuItems.RENAME -> {
                            listener?.onRename(board.id, board.name)
                        }
                        DropDownBoard.BoardMenuItems.DUPLICATE -> {
                            val boardState = getBoardState(board)
                            AnalyticsUtils.logEvent("board_copy", "board_type", boardState)

                            listener?.onCopy(board.id)
                        }
                        DropDownBoard.BoardMenuItems.EXPORT_PDF -> {
                            val boardState = getBoardState(board)
                            AnalyticsUtils.logEvent("board_export_pdf", "board_type", boardState)

                            listener?.onExportAsPdf(board.id)
                        }
                        DropDownBoard.BoardMenuItems.EXPORT_JPEG -> {
                            AnalyticsUtils.logEvent("boards_board_share")

                            listener?.onShareAsJpeg(board.id)
                        }
                        DropDownBoard.BoardMenuItems.MOVE -> {
                            listener?.onMove(board.id)
                        }
                        DropDownBoard.BoardMenuItems.DELETE -> {
                            val boardState = getBoardState(board)
                            AnalyticsUtils.logEvent("board_delete", "board_type", boardState)

                            listener?.onDelete(board.id)
                        }
                        else -> {}
                    }
                    popup.dismiss()
                }
                // This close event is logged on every dismissal, including the one after an item
                // is chosen.
                setOnDismissListener {
                    AnalyticsUtils.logEvent("board_menu_close")
                }
                AnalyticsUtils.logEvent("board_menu_open")
                // overlapAnchor lets the popup cover the menu icon instead of opening below it.
                overlapAnchor = true;
                showAsDropDown(anchorView, 0, 0)
            }
        }

        /**
         * This gives the analytics label: "finished" for shared and finished, "shared" for shared
         * and unfinished, and "not_shared" otherwise.
         */
        fun getBoardState(drawingMeta: DrawingMeta): String {
            return if (drawingMeta.isShared) {
                if (drawingMeta.isFinished) {
                    "finished"
                } else {
                    "shared"
                }
            } else {
                "not_shared"
            }
        }
    }
}
