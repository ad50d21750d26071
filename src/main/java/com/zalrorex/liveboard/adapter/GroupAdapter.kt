/*
 * Shows a list of groups in a RecyclerView, either as group cards or as a single placeholder row.
 * Callers pass GroupMetaFull records to submitList, and convertToItems turns them into GroupItem
 * rows. AsyncListDiffer compares the new rows with the old ones and then calls
 * onSortCompleteListener. getItemViewType picks 0, 1 or 2 from each row's id, onCreateViewHolder
 * inflates the matching layout, and GroupHolder binds it. User actions leave through Listener,
 * which must be set before a non-placeholder card is clicked.
 */
package com.zalrorex.liveboard.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.persistence.models.GroupMetaFull
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.toDateFormat
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconRedesign
import com.zalrorex.liveboard.widget.redesign.card.CardInfo
import com.zalrorex.liveboard.widget.redesign.dropdown.DropDownGroupMore
import com.zalrorex.liveboard.widget.redesign.emptylistitem.EmptyCardView

@SuppressLint("RestrictedApi")
class GroupAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows are the same item only when both are GroupItem with equal ids, so any other Item type
     * is always treated as new.
     */
    private val diffCallback = object : DiffUtil.ItemCallback<Item>() {
        override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
            if (oldItem is GroupItem && newItem is GroupItem) {
                return oldItem.id == newItem.id
            }
            return false
        }

        override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
            if (oldItem is GroupItem && newItem is GroupItem) {
                // The old row's color pair is written onto the new row, so the colors already
                // shown are kept; colorPair itself is never compared.
                newItem.colorPair = oldItem.colorPair
                // Only modifiedDate and boardsCount decide equality, so a change to name or owner
                // alone does not rebind the row.
                if (oldItem.modifiedDate == newItem.modifiedDate &&
                    oldItem.boardsCount == newItem.boardsCount
                ) {
                    return true
                }
            }

            return false
        }
    }

    /**
     * The differ sends its updates to this adapter, and its currentList is the only source for
     * getItem and getItemCount.
     */
    private val asyncList = AsyncListDiffer<Item>(this, diffCallback)

    private val inflater = LayoutInflater.from(context)

    /**
     * These fallback colors are resolved once here and used by convertToGroupItem when a group has
     * no colors of its own.
     */
    private val defaultPrimaryDarkColor = ContextCompat.getColor(context, R.color.out_of_group_boards_primary_dark)

    private val defaultPrimaryColor = ContextCompat.getColor(context, R.color.out_of_group_boards_primary)

    /**
     * This runs after each submitted list has been diffed and applied. It starts as a no-op and
     * may be set to null.
     */
    var onSortCompleteListener: (() -> Unit)? = {}

    var listener: Listener? = null

    /**
     * One holder class serves all three view types; its views are looked up again on every bind.
     */
    inner class GroupHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var groupView: CardInfo? = null

        private var emptyGroupView: EmptyCardView? = null

        init {
            itemView.setOnClickListener {
                // The position is NO_POSITION while the row is being removed or is not yet laid
                // out, and reading the list then would fail.
                if (absoluteAdapterPosition != RecyclerView.NO_POSITION) {
                    // The cast holds because getItemViewType throws for any row that is not a
                    // GroupItem.
                    val item = getItem(absoluteAdapterPosition) as GroupItem
                    when (itemViewType) {
                        // Type 1 is the empty-search row, and clicking it does nothing.
                        1 -> {
                            // do nothing
                        }
                        else -> {
                            // The "group_id" placeholder (type 2) opens with a null id and name.
                            if (item.id == "group_id") {
                                AnalyticsUtils.logEvent(
                                    "groups_group_open",
                                    "group_type",
                                    "default"
                                )
                                listener?.onOpenGroup(null, null)
                            } else {
                                AnalyticsUtils.logEvent(
                                    "groups_group_open",
                                    "group_type",
                                    if (item.myGroup) "my" else "joined"
                                )
                                // A non-null listener is required here; an unset listener throws a
                                // NullPointerException.
                                listener!!.onOpenGroup(item.id, item.name)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Sets up the "no groups yet" placeholder, whose action button goes to onCreateGroup.
         */
        fun bindEmptyState() {
            emptyGroupView = itemView.findViewById(R.id.empty_card_item_view)
            emptyGroupView?.apply {
                setTitleImage(R.drawable.ic_group_outlined)
                setTitle(resources.getString(R.string.empty_group_msg))
                setSubTitle(resources.getString(R.string.empty_group_description))
                setActionButtonText(resources.getString(R.string.empty_group_action_button_text))
                hideCursors()
                setActionListener {
                    listener?.onCreateGroup()
                }
            }
        }

        /**
         * Sets up the no-search-results placeholder, which has no action button.
         */
        fun bindEmptySearchState() {
            emptyGroupView = itemView.findViewById(R.id.empty_card_item_view)
            emptyGroupView?.apply {
                setTitleImage(R.drawable.ic_search)
                setTitle(resources.getString(R.string.search_no_result_found_title))
                setSubTitle(resources.getString(R.string.search_no_result_found_description))
                hideActionButton()
                hideCursors()
            }
        }

        /**
         * For the user's own groups, shows the add-member and menu icons and the "my group" label
         * with no avatar. For other groups, hides the icons and shows the owner's name and avatar.
         */
        fun bind(groupItem: GroupItem) {
            groupView = itemView.findViewById(R.id.group_card_item)
            groupView?.apply {
                setHeaderTitle(groupItem.name)
                setBodyStartIcon(com.zalrorex.liveboard.R.drawable.ic_group_outlined)
                if (groupItem.myGroup) {
                    setHeaderStartIcon(com.zalrorex.liveboard.R.drawable.ic_add_member)
                    setHeaderEndIcon(com.zalrorex.liveboard.R.drawable.ic_menu_dots)
                    groupView?.setStartSubtitle(context.resources.getString(com.zalrorex.liveboard.R.string.my_group))
                    hideAvatar()
                } else {
                    groupView?.setStartSubtitle(groupItem.ownerName)
                    makeHeaderStartIconInvisible()
                    makeHeaderEndIconInvisible()
                    // The contact lookup by ownerId may return null; a null image URL is then
                    // passed together with the drawable generated from the owner's name.
                    val contact = GroupContactManager(this.context).getContact(groupItem.ownerId)
                    val shapeDrawable = createParticipantDefaultIconRedesign(
                        this.context,
                        groupItem.ownerName
                    )
                    groupView?.setAvatar(contact?.imageUrl, shapeDrawable)
                }

                // The card shows createdDate, not modifiedDate; the !! throws if toDateFormat
                // returns null.
                val dateText = groupItem.createdDate.toDateFormat()!!

                setEndSubTitle(dateText)
                val resources = resources
                // Fills the boards-count string with the Long count, for example 3 gives the
                // resource's text for 3 boards.
                val boardsCount = resources.getString(
                    com.zalrorex.liveboard.R.string.group_description_info,
                    groupItem.boardsCount
                )
                setDescription(boardsCount)
                // The card listener is replaced on every bind. Its callbacks read the current
                // position at click time, not the groupItem captured here.
                lisetner = object : CardInfo.Listener {
                    override fun onEndIconListener(view: View) {
                        showMenu(view)
                        itemView.hideKeyboard()
                    }

                    override fun onStartIconListener(view: View) {
                        if (absoluteAdapterPosition != RecyclerView.NO_POSITION) {
                            // The id is read again from the list so a recycled or moved row
                            // reports the group it now shows.
                            val id = (getItem(absoluteAdapterPosition) as GroupItem).id
                            listener?.onOpenParticipantsDrawer(id)
                        }
                    }
                }
            }
        }

        /**
         * Opens a rename/delete popup for the row's group. The chosen action goes to the listener,
         * and the popup is then dismissed. Each dismissal logs a close event with the group id.
         */
        fun showMenu(view: View) {
            if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return

            val id = (getItem(absoluteAdapterPosition) as GroupItem).id
            val popup = DropDownGroupMore(itemView.context, null)
            val windoe = popup.setPopUpWindow()
            (windoe.contentView as DropDownGroupMore).onItemAddedListener = {
                when (it) {
                    DropDownGroupMore.BoardMenuItems.RENAME -> {
                        listener?.onRenameGroup(id)
                    }
                    DropDownGroupMore.BoardMenuItems.DELETE -> {
                        listener?.onDeleteGroup(id)
                    }
                    else -> {}
                }
                windoe.dismiss()
            }

            windoe.setOnDismissListener { AnalyticsUtils.logEvent("group_menu_close", "group_id", id) }
            // The popup overlaps its anchor icon and opens at zero offset from it.
            windoe.setOverlapAnchor(true)
            windoe.showAsDropDown(view, 0, 0)
        }
    }

    /**
     * Receives every user action; the adapter itself never changes its list in response.
     */
    interface Listener {
        fun onOpenGroup(groupId: String?, groupName: String?)
        fun onRenameGroup(groupId: String)
        fun onDeleteGroup(groupId: String)
        fun onCreateGroup()
        fun onOpenParticipantsDrawer(groupId: String)
    }

    /**
     * Marker type for rows. getItemViewType accepts only GroupItem.
     */
    interface Item

    /**
     * Placeholder rows reuse this class with the ids "group_id" or "search_param", empty strings
     * and zero numbers.
     */
    data class GroupItem(
        var id: String,
        var ownerName: String,
        var ownerId: String,
        var name: String,
        var myGroup: Boolean,
        var boardsCount: Long,
        var modifiedDate: Long,
        var createdDate: Long,
        var colorPair: Pair<Int, Int>,
    ) : Item

    /**
     * Type 0 uses the group card layout, types 1 and 2 share the empty-card layout, and any other
     * type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            0 -> {
                val v = inflater.inflate(R.layout.item_group, parent, false)
                return GroupHolder(v)
            }
            1, 2 -> {
                val v = inflater.inflate(R.layout.item_collaction_empty_card_view, parent, false)
                return GroupHolder(v)
            }
            else -> throw IllegalArgumentException("Not supported view type $viewType")
        }
    }

    /**
     * Each type calls its own bind method; the item is cast only for type 0.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        if (holder is GroupHolder) {
            when (holder.itemViewType) {
                0 -> holder.bind(item as GroupItem)
                1 -> holder.bindEmptySearchState()
                2 -> holder.bindEmptyState()
            }
        }
    }

    override fun getItemCount() = asyncList.currentList.size

    // 0 = group card, 1 = empty search result, 2 = no groups yet
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // Any row that is not a GroupItem throws here, before a view type is chosen.
        if (item !is GroupItem) throw IllegalArgumentException("Not supported item class ${(getItem(position)::class.java.name)}")
        return when (item.id) {
            "group_id" -> 2
            "search_param" -> 1
            else -> 0
        }
    }

    private fun getItem(position: Int): Item {
        return asyncList.currentList[position]
    }

    /**
     * Converts the groups and submits them. For example, an empty list with searchParam "abc"
     * gives one "search_param" row, shown as type 1.
     */
    fun submitList(myGroups: List<GroupMetaFull>, userId: String?, searchParam: String?) {
        val list = convertToItems(myGroups, userId, searchParam)
        asyncList.submitList(list) {
            onSortCompleteListener?.let { it() }
        }
    }

    /**
     * Submits rows as given; their ids must follow the placeholder convention in getItemViewType.
     */
    fun submitList(items: List<Item>) {
        asyncList.submitList(items) {
            onSortCompleteListener?.let { it() }
        }
    }

    /**
     * Empty input gives one placeholder: "search_param" when a search term is set, otherwise
     * "group_id". Any non-empty input gives one card per group, in input order.
     */
    fun convertToItems(myGroups: List<GroupMetaFull>, userId: String?, searchParam: String?): List<Item> {
        val items = arrayListOf<Item>()
        if (myGroups.isEmpty()) {
            if (!searchParam.isNullOrEmpty()) {
                items.add(GroupItem("search_param", "", "", "", false, 0L, 0L, 0L, Pair(0, 0)))
            } else items.add(GroupItem("group_id", "", "", "", false, 0L, 0L, 0L, Pair(0, 0)))
        } else {
            val groups = myGroups.map {
                convertToGroupItem(it, userId)
            }
            items.addAll(groups)
        }

        return items
    }

    /**
     * Each color falls back separately to the defaults. myGroup is true when ownerId equals
     * userId, which includes both being null. A null ownerId is stored as an empty string.
     */
    private fun convertToGroupItem(group: GroupMetaFull, userId: String?): GroupItem {
        val colorPair = Pair(
            group.primaryColorDark ?: defaultPrimaryDarkColor,
            group.primaryColor ?: defaultPrimaryColor
        )
        return GroupItem(
            group.id,
            group.ownerName ?: "",
            group.ownerId ?: "",
            group.name ?: "",
            group.ownerId == userId,
            group.boardsCount,
            group.modifiedDate,
            group.createdDate,
            colorPair
        )
    }
}
