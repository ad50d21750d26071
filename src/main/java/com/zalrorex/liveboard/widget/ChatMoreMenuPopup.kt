/*
 * Implements ChatMoreMenu with an appcompat popup anchored to a view. The constructor builds a
 * PopupMenu, wraps its MenuBuilder in a MenuPopupHelper that forces icons to show, inflates the
 * items, and keeps the chat-state item for later updates. Item clicks are forwarded to whatever
 * listener is set at click time.
 */
package com.zalrorex.liveboard.widget

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import com.zalrorex.liveboard.R

class ChatMoreMenuPopup(context: Context, anchor: View) : ChatMoreMenu {

    private val optionsMenu: MenuPopupHelper
    override var listener: ChatMoreMenu.Listener? = null
    private val switchChatStateItem: MenuItem

    /**
     * The fragment argument is not used; the helper shows the menu at its anchor.
     */
    override fun show(fragment: Fragment) {
        optionsMenu.show()
    }

    override fun setSwitchChatStateVisible(visible: Boolean) {
        switchChatStateItem.isVisible = visible
    }

    /**
     * The item offers the opposite action: when chat is enabled it shows the disable icon and
     * title.
     */
    override fun setSwitchChatState(enabled: Boolean) {
        switchChatStateItem.apply {
            setIcon(if (enabled) R.drawable.ic_comment_disable else R.drawable.ic_comment)
            setTitle(if (enabled) R.string.chat_menu_disable_chat else R.string.chat_menu_enable_chat)
        }
    }

    init {
        val menu = PopupMenu(context, anchor)
        // The helper wraps the PopupMenu's own MenuBuilder, so the items inflated below are the
        // ones it shows.
        optionsMenu = MenuPopupHelper(context, menu.menu as MenuBuilder, anchor).apply {
            setForceShowIcon(true)
        }
        menu.inflate(R.menu.chat_more_menu)
        // Must follow inflate, since the item exists only after the menu resource is loaded.
        switchChatStateItem = menu.menu.findItem(R.id.action_switch_chat_state)

        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.action_open_participants -> {
                        listener?.onOpenParticipants()
                    }
                    R.id.action_switch_chat_state -> {
                        listener?.onChangeChatState()
                    }
                }
                // Every click is reported as handled, including unknown ids or a null listener.
                return true
            }
        })
    }
}
