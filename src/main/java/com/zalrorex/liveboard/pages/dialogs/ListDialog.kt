/*
 * Shows a dialog listing a top-level entry plus the current account's owner groups, so that a
 * board or screen recording can be moved into one of them. onCreate reads the item id and type
 * ordinal from the arguments built by newInstance and looks up the item's current group, which
 * initRecyclerView then preselects. The primary button hands the checked group's id to the
 * Listener resolved in onAttach. Analytics events record a confirm or a cancel, and resultLogged
 * keeps a cancel from being logged twice or after a confirm.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ListItemAdapter
import com.zalrorex.liveboard.databinding.DialogListBinding
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.pages.base.BaseDialogFragment
import com.zalrorex.liveboard.persistence.room.entity.GroupEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setViewBackground
import com.zalrorex.liveboard.util.showToast

class ListDialog : BaseDialogFragment() {

    enum class ItemType {
        BOARD, SCREEN_RECORDING
    }

    private var binding: DialogListBinding? by setNullOnDestroyView()

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is preferred over the host context; if the chosen one does not
        // implement Listener, the cast throws ClassCastException.
        listener = (parentFragment ?: context) as Listener
    }

    override fun onStart() {
        super.onStart()
        context?.run {
            // The width comes from a dimension resource and the height wraps the content; the
            // dialog's window exists by onStart.
            dialog?.window?.setLayout(getDimenValue(R.dimen.DIALOG_width), WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    var listAdapter: ListItemAdapter? = null

    /**
     * Both are read from the arguments in onCreate; typeOrdinal is compared against ItemType
     * ordinals, so any other value skips the lookup and all analytics branches.
     */
    private var itemId: Long = 0
    private var typeOrdinal: Int = 0

    /**
     * The item's current group, used only to preselect a row; it stays null for the top-level
     * entry or an unknown type.
     */
    private var groupId: String? = null

    /**
     * Set on confirm or cancel so that onDismiss does not log a second result.
     */
    private var resultLogged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments!!.apply {
            itemId = getLong(ARG_ITEM_ID)
            typeOrdinal = getInt(ARG_ITEM_TYPE_ORDINAL)

            if (typeOrdinal == ItemType.BOARD.ordinal) {
                val board = DrawingManager.getBoard(itemId)

                if (board == null) {
                    showToast(R.string.error_board_not_found)
                    dismiss()
                    return
                }
                groupId = board.groupId
            } else if (typeOrdinal == ItemType.SCREEN_RECORDING.ordinal) {
                val recording = RecordingManager(requireContext()).getRecording(itemId)
                if (recording == null) {
                    showToast(R.string.error_recording_not_found)
                    dismiss()
                    return
                }
                groupId = recording.groupId
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = DialogListBinding.inflate(inflater, container, false)
        return binding!!.run {
            if ((dialog != null) && dialog!!.window != null) {
                dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // requestFeature must run before the dialog's content is set, which happens after
                // onCreateView returns.
                dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
                root.setViewBackground(R.attr.colorBG2, R.attr.colorBG5, R.dimen.thin_stroke_width)
                root.setBackgroundByAttr(R.attr.colorBG2, R.dimen.DIALOG_corner_radius)
            }
            root
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
        initListeners()
    }

    private fun initListeners() = binding!!.apply {
        primaryButton.setOnClickListener {
            if (typeOrdinal == ItemType.BOARD.ordinal) {
                AnalyticsUtils.logEvent("board_move_ok")
            } else if (typeOrdinal == ItemType.SCREEN_RECORDING.ordinal) {
                AnalyticsUtils.logEvent("recording_move_ok")
            }
            // Nothing happens, and the dialog stays open, when no item is checked.
            listAdapter?.getCheckedItem()?.let {
                // The id is the group's serverId, so choosing the top-level entry passes null.
                listener?.onMoveDashboardItem(itemId, it.id)
                resultLogged = true
                dismiss()
            }
        }
        tertiaryButton.setOnClickListener {
            dismiss()
        }
    }

    private fun initRecyclerView() {
        val accountId = SettingsPreferencesFactory.settings.currentAccountId

        val groups: MutableList<GroupEntity> = mutableListOf()

        // Top-level entry without a group, shown under the app name
        groups.add(GroupEntity().apply {
            name = requireContext().resources.getString(R.string.app_name)
            serverId = null
        })
        accountId?.let {
            groups.addAll(GroupContactManager.getOwnerGroups(ownerId = it))
        }

        // Rows keep the order of groups, so a position in groups is also a row position; a null
        // group name shows as an empty string.
        listAdapter = ListItemAdapter(groups.map { ListItemData(name = it.name ?: "", icon = null, id = it.serverId) }, false)

        // String?.equals treats two nulls as equal, so an item with a null groupId matches the
        // top-level entry. If no group matches, initialGroup is null and indexOf returns -1.
        val initialGroup = groups.firstOrNull { it.serverId.equals(groupId) }
        listAdapter!!.selectedItemPosition = groups.indexOf(initialGroup)

        binding!!.listItems.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = listAdapter
            setHasFixedSize(true)
        }
    }

    interface Listener {
        fun onMoveDashboardItem(itemId: Long, groupId: String?)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reached after the primary button (resultLogged true, nothing logged) or the tertiary
        // button (false, a cancel is logged).
        if (resultLogged) return
        if (typeOrdinal == ItemType.BOARD.ordinal) {
            AnalyticsUtils.logEvent("board_move_cancel")
        } else if (typeOrdinal == ItemType.SCREEN_RECORDING.ordinal) {
            AnalyticsUtils.logEvent("recording_move_cancel")
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        // The framework calls onCancel before onDismiss on a back press or outside touch; the flag
        // stops onDismiss from logging the same cancel again.
        resultLogged = true
        if (typeOrdinal == ItemType.BOARD.ordinal) {
            AnalyticsUtils.logEvent("board_move_cancel")
        } else if (typeOrdinal == ItemType.SCREEN_RECORDING.ordinal) {
            AnalyticsUtils.logEvent("recording_move_cancel")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the parent fragment or host context once detached.
        listener = null
    }

    companion object {
        private const val ARG_ITEM_ID = "arg.item_id"
        private const val ARG_ITEM_TYPE_ORDINAL = "arg.item_type_ordinal"
        private const val ARG_ITEM_BEHAVIOUR = "arg.item_behaviour"

        /**
         * itemTypeOrder is expected to be an ItemType ordinal, for example ItemType.BOARD.ordinal,
         * which is 0.
         */
        fun newInstance(itemId: Long, itemTypeOrder: Int) =
            ListDialog().apply {
                arguments = Bundle().apply {
                    putLong(ARG_ITEM_ID, itemId)
                    putInt(ARG_ITEM_TYPE_ORDINAL, itemTypeOrder)
                    putInt(ARG_ITEM_BEHAVIOUR, itemTypeOrder)
                }
            }
    }
}
