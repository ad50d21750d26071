/*
 * Builds the board's overflow menu from R.menu.board_menu, keeps references to its eight items,
 * and shows it with icons forced on through MenuPopupHelper. Clicks are routed by item id to
 * callbacks on listener, except the presence item, which goes to listener2. Callers change which
 * items show and their icons and titles through the update and set methods, chiefly
 * updateButtonsState, which picks a visibility set from the BoardStatus and the account
 * permissions. Every item field is filled in init, so the setters can run as soon as the object
 * exists.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.pages.BoardActivity.BoardStatus
import com.zalrorex.liveboard.persistence.AccountPreferences

class BoardMoreMenuPopup(
    private val context: Context,
    anchor: View,
    private val isOwner: Boolean
) : BoardMoreMenu {

    override var listener: BoardMoreMenu.Listener? = null
    /**
     * Receives only presence item clicks; every other item goes to listener.
     */
    var listener2: Listener? = null

    /**
     * Wraps the same MenuBuilder as popupMenu, so items inflated into popupMenu appear when this
     * helper is shown, with their icons.
     */
    private val optionsMenu: MenuPopupHelper

    private val shareButton: MenuItem
    private val renameButton: MenuItem
    private val recordButton: MenuItem
    private val callButton: MenuItem
    private val changeGridButton: MenuItem
    private val participantsButton: MenuItem
    private val chatButton: MenuItem
    private val presenceButton: MenuItem

    init {

        val popupMenu = PopupMenu(context, anchor)
        // The helper shares popupMenu's menu, so inflating after this line still fills the menu
        // the helper shows.
        optionsMenu = MenuPopupHelper(context, (popupMenu.menu as MenuBuilder), anchor)
        optionsMenu.setForceShowIcon(true)
        popupMenu.inflate(R.menu.board_menu)
        // findItem gives null for an id missing from board_menu, and assigning that to these
        // non-null MenuItem fields throws during construction.
        recordButton = popupMenu.menu.findItem(R.id.recordButton)
        shareButton = popupMenu.menu.findItem(R.id.shareButton)
        renameButton = popupMenu.menu.findItem(R.id.renameButton)
        changeGridButton = popupMenu.menu.findItem(R.id.chooseGridButton)
        participantsButton = popupMenu.menu.findItem(R.id.participantsButton)
        presenceButton = popupMenu.menu.findItem(R.id.presenceButton)
        chatButton = popupMenu.menu.findItem(R.id.chatButton)
        callButton = popupMenu.menu.findItem(R.id.callButton)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.callButton -> listener?.onVoiceCallClick()
                R.id.chatButton -> listener?.onChatClick()
                R.id.chooseGridButton -> listener?.onChooseGridClick()
                R.id.participantsButton -> listener?.onUsersClick()
                R.id.presenceButton -> listener2?.onOpenCloseParticipants()
                R.id.recordButton -> listener?.onScreenRecord()
                R.id.renameButton -> listener?.onRenameBoard()
                R.id.shareButton -> listener?.onShareClick()
            }
            // Returning false reports the click as not consumed; the listener call above has
            // already run either way.
            false
        }
    }

    /**
     * MenuPopupHelper is a library-restricted API, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    override fun show(activity: AppCompatActivity) {
        optionsMenu.show()
    }

    override fun updateButtonsState(isHost: Boolean, boardStatus: BoardStatus) {
        updateShareButtonState(boardStatus)
        val preferences = AccountPreferences.current(context)
        // Rename is allowed when no account preferences exist, or when canEditSession is true and
        // the user is host; a null flag counts as false. Example: preferences present, flag true,
        // isHost false gives false.
        val isRenameAllowed =
            (preferences == null ||
                    ((preferences.canEditSession.get(context) ?: false) && isHost))

        // HOST leaves presenceButton's visibility unchanged, so only setPresenceButtonVisible
        // decides it there; any other status changes none of these items.
        when(boardStatus) {
            BoardStatus.NOT_SHARED -> {
                changeGridButton.isVisible = true
                participantsButton.isVisible = false
                presenceButton.isVisible = false
                setRenameVisible(isRenameAllowed)
            }
            BoardStatus.HOST -> {
                changeGridButton.isVisible = true
                participantsButton.isVisible = true
                setRenameVisible(isRenameAllowed)
            }
            // Joined users never get grid choice or rename, whatever isRenameAllowed says.
            BoardStatus.JOINED -> {
                changeGridButton.isVisible = false
                participantsButton.isVisible = true
                presenceButton.isVisible = false
                setRenameVisible(false)
            }
            BoardStatus.JOINED_CAN_DRAW -> {
                changeGridButton.isVisible = false
                participantsButton.isVisible = true
                presenceButton.isVisible = false
                setRenameVisible(false)
            }
            // A finished board hides grid choice but still lets permitted users rename.
            BoardStatus.FINISHED -> {
                changeGridButton.isVisible = false
                participantsButton.isVisible = true
                presenceButton.isVisible = false
                setRenameVisible(isRenameAllowed)
            }
            else -> {
            }
        }
    }

    override fun setRecordingStarted(started: Boolean) {
        recordButton.setIcon(if (started) R.drawable.ic_stop_screen_record else R.drawable.ic_start_record)
        recordButton.setTitle(
            if (started) R.string.board_menu_stop_recording else R.string.board_menu_start_recording
        )
    }

    override fun setCallStarted(started: Boolean) {
        callButton.setIcon(if (started) R.drawable.ic_call_end else R.drawable.ic_call)
        // Owners get end/start wording and others leave/join wording; for example, isOwner false
        // and started true gives R.string.leave_call.
        val title = if (isOwner) {
            if (started) R.string.end_call else R.string.start_call
        } else {
            if (started) R.string.leave_call else R.string.join_call
        }
        callButton.setTitle(title)
    }

    override fun setCallVisible(visible: Boolean) {
        callButton.isVisible = visible
    }

    override fun setRecordingVisible(visible: Boolean) {
        recordButton.isVisible = visible
    }

    override fun setChatEnabled(enabled: Boolean) {
        // Disabling only swaps the title; the item stays visible and clickable, and clicks still
        // reach onChatClick.
        val title = if (enabled) R.string.chat else R.string.board_menu_chat_disabled
        chatButton.setTitle(title)
    }

    override fun setRenameVisible(visible: Boolean) {
        renameButton.isVisible = visible
    }

    override fun setChatVisible(visible: Boolean) {
        chatButton.isVisible = visible
    }

    fun setPresenceButtonVisible(visible: Boolean) {
        presenceButton.isVisible = visible
    }

    /**
     * Only sets the checked state; a check mark shows only if the item is checkable in the menu
     * resource.
     */
    fun setPresenceButtonChecked(checked: Boolean) {
        presenceButton.isChecked = checked
    }

    override fun updateShareButtonState(boardStatus: BoardStatus) {
        // NOT_SHARED shows share only if canShareSession or isSubscriptionUpgradable is true, with
        // missing preferences or null flags counting as false; HOST turns it into a stop item
        // without touching visibility; any other status hides it.
        when(boardStatus) {
            BoardStatus.NOT_SHARED -> {
                shareButton.setIcon(R.drawable.ic_broadcast)
                shareButton.setTitle(R.string.board_menu_share_board)
                val preferences = AccountPreferences.current(context)
                val isShareAllowed = preferences?.let {
                    (preferences.canShareSession.get(context) ?: false)
                            ||
                            (preferences.isSubscriptionUpgradable.get(context) ?: false)
                } ?: false
                shareButton.isVisible = isShareAllowed
            }
            BoardStatus.HOST -> {
                shareButton.setIcon(R.drawable.ic_stop_session)
                shareButton.setTitle(R.string.stop_sharing)
            }
            else -> {
                shareButton.isVisible = false
            }
        }
    }

    /**
     * Implemented by whoever handles the presence item and set through listener2.
     */
    interface Listener {
        fun onOpenCloseParticipants()
    }
}
