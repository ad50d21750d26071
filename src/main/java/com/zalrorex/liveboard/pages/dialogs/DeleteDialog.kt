/*
 * Confirms deleting a board, recording or group, or clearing a page, in one dialog whose text,
 * checkbox and callbacks switch on the Item type read from its arguments. newInstance packs the id
 * and type. onCreate reads them back, and initUiData and initListeners then branch on that same
 * type. Callbacks go to whichever of three listener interfaces the parent fragment, or else the
 * host context, implements. Any of them may be null, and a call on a null listener is skipped. The
 * checkbox state lives in isMarkedCheckBox and is read only for GROUP and CLEAR_DATA.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.AnalyticsUtils

class DeleteDialog : MessageDialog() {

    var collectionListener: CollectionListener? = null

    var groupListener: GroupListener? = null

    /**
     * Flipped only by pressedCheckMark and forced to false when a group's checkbox is hidden; read
     * when the primary button is pressed.
     */
    var isMarkedCheckBox: Boolean = false

    var listener: Listener? = null

    /**
     * Held as text for every type: a GROUP id stays a string, while other types are stored as a
     * Long and converted back, so 42L returns as "42".
     */
    private var id: String = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Listeners come from the parent fragment if there is one, otherwise from the host context.
        collectionListener = if (parentFragment != null) {
            parentFragment as? CollectionListener
        } else {
            context as? CollectionListener
        }
        groupListener = if (parentFragment != null) {
            parentFragment as? GroupListener
        } else {
            context as? GroupListener
        }
        listener = if (parentFragment != null) {
            parentFragment as? Listener
        } else {
            context as? Listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = requireArguments()
        // A missing type argument makes this cast throw, so the dialog has to be built through
        // newInstance.
        val dialogType = bundle.getSerializable("arg.dialog_type") as Item
        item = dialogType
        // The id key holds a String only for GROUP, matching how newInstance wrote it; reading it
        // as the other kind would yield the default instead.
        id = if (dialogType == Item.GROUP) {
            bundle.getString("arg.item_id", "")
        } else {
            bundle.getLong("arg.item_id", 0L).toString()
        }
    }

    override val layoutToInflate: Int
        get() = R.layout.dialog_delete

    override fun initUiData() {
        requireArguments()
        primaryButton?.text = getString(R.string.delete)
        tertiaryButton?.text = getString(R.string.cancel)
        icon?.setImageResource(R.drawable.ic_delete)
        when (item) {
            Item.BOARD -> {
                title?.text = getString(R.string.dialog_delete_board_title)
                descriptionMessage?.text = getString(R.string.dialog_delete_board_description)
                checkBoxMessage?.visibility = View.GONE
                checkBox?.visibility = View.GONE
            }
            Item.RECORDING -> {
                title?.text = getString(R.string.dialog_delete_recording_title)
                descriptionMessage?.text = getString(R.string.dialog_delete_recording_description)
                checkBoxMessage?.visibility = View.GONE
                checkBox?.visibility = View.GONE
            }
            Item.GROUP -> {
                title?.text = getString(R.string.dialog_delete_group_title)
                descriptionMessage?.text = getString(R.string.dialog_delete_group_description)
                checkBoxMessage?.text = getString(R.string.dialog_delete_group_checkbox_text)
                // The checkbox only makes sense when the group still contains drawings.
                if (DrawingManager.getGroupDrawingCount(id) == 0L) {
                    checkBoxMessage?.visibility = View.GONE
                    checkBox?.visibility = View.GONE
                    isMarkedCheckBox = false
                } else {
                    checkBoxMessage?.visibility = View.VISIBLE
                    checkBox?.visibility = View.VISIBLE
                }
            }
            Item.CLEAR_DATA -> {
                title?.text = getString(R.string.dialog_clear_page_title)
                descriptionMessage?.text = getString(R.string.dialog_clear_page_description)
                checkBoxMessage?.visibility = View.VISIBLE
                checkBox?.visibility = View.VISIBLE
                checkBoxMessage?.text = getString(R.string.dialog_clear_page_checkbox_text)
                primaryButton?.text = getString(R.string.dialog_clear_page_primary_button)
            }
            else -> {}
        }
    }

    override fun initListeners() {
        tertiaryButton?.setOnClickListener {
            dismiss()
            // The dialog is dismissed before reporting. Only CLEAR_DATA notifies a listener on
            // cancel; the other types just log an event.
            when (item) {
                Item.BOARD -> {
                    AnalyticsUtils.logEvent("board_delete")
                }

                Item.RECORDING -> {
                    AnalyticsUtils.logEvent("recording_delete_cancel")
                }

                Item.GROUP -> {
                    AnalyticsUtils.logEvent("group_delete_cancel")
                }

                Item.CLEAR_DATA -> {
                    listener?.onCancelDismiss()
                }

                else -> {}
            }
        }
        primaryButton?.setOnClickListener {
            when (item) {
                Item.BOARD -> {
                    AnalyticsUtils.logEvent("board_delete")
                    collectionListener?.onDelete(id)
                }
                Item.RECORDING -> {
                    AnalyticsUtils.logEvent("recording_delete_ok")
                    collectionListener?.onDelete(id)
                }
                Item.GROUP -> {
                    AnalyticsUtils.logEvent("group_delete_ok")
                    // A checked box passes false as the second argument, and an unchecked box
                    // passes true.
                    if (isMarkedCheckBox) {
                        groupListener?.onDelete(id, false)
                    } else {
                        groupListener?.onDelete(id, true)
                    }
                }
                Item.CLEAR_DATA -> {
                    if (isMarkedCheckBox) {
                        // A checked box turns off the clear-page prompt in saved settings before
                        // the action callback runs.
                        SettingsPreferencesFactory.settings.shouldShowClearPageDialog = false
                    }
                    listener?.onActionListener()
                }
                else -> {}
            }
            // This is called after the callback, so the listener runs while the dialog is still
            // attached.
            dismiss()
        }
        checkBox?.setOnClickListener {
            pressedCheckMark()
        }
        checkBoxMessage?.setOnClickListener {
            pressedCheckMark()
        }
    }

    private fun pressedCheckMark() {
        // The image is chosen from the old state before the flag flips, so an unchecked box shows
        // ic_checked after one press.
        if (!isMarkedCheckBox) {
            checkBox?.setImageResource(R.drawable.ic_checked)
        } else {
            checkBox?.setImageResource(R.drawable.ic_unchecked)
        }
        isMarkedCheckBox = !isMarkedCheckBox
        setIconColor()
    }

    /**
     * Dropping the listeners stops the dialog from calling into a host it is no longer attached
     * to.
     */
    override fun onDetach() {
        super.onDetach()
        collectionListener = null
        groupListener = null
        listener = null
    }

    companion object {

        fun newInstance(itemType: Item, id: Long) = newInstance(itemType, id.toString())

        /**
         * For any type except GROUP, the id must parse as a Long or toLong throws
         * NumberFormatException; the Long overload always meets this.
         */
        fun newInstance(itemType: Item, id: String): DeleteDialog {
            return DeleteDialog().apply {
                arguments = Bundle().apply {
                    if (itemType != Item.GROUP) {
                        putLong("arg.item_id", id.toLong())
                    } else {
                        putString("arg.item_id", id)
                    }
                    putSerializable("arg.dialog_type", itemType)
                }
            }
        }
    }

    fun interface CollectionListener {
        fun onDelete(id: String)
    }

    fun interface Listener {
        fun onActionListener()
        /**
         * Because this has a default body, implementers need only onActionListener, which keeps
         * Listener valid as a fun interface.
         */
        fun onCancelDismiss() {}
    }

    fun interface GroupListener {
        fun onDelete(id: String, deleteBoards: Boolean)
    }
}
