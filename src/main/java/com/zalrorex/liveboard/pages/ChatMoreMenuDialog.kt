/*
 * Shows a bottom-sheet menu with two actions, switching the chat state and opening participants,
 * each of which dismisses the sheet before calling the listener. The visibility and enabled flags
 * live in fields so the setters can run before the view exists; onViewCreated applies them, and
 * onSaveInstanceState and onCreate carry them across recreation.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.widget.ChatMoreMenu

class ChatMoreMenuDialog: DialogFragment(), ChatMoreMenu {

    /**
     * Not saved with the state, so after recreation it is null until the host sets it again, and
     * clicks then only dismiss.
     */
    override var listener: ChatMoreMenu.Listener? = null

    private var switchChatStateVisible = true

    private var chatEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.let {
            switchChatStateVisible = it.getBoolean(STATE_SWITCH_CHAT_STATE_VISIBLE)
            chatEnabled = it.getBoolean(STATE_CHAT_ENABLED)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.dialog_chat_more_menu, container, false)

    /**
     * Supplies a bottom sheet with the rounded theme, and the view from onCreateView becomes its
     * content.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            BottomSheetDialog(requireContext(), R.style.RoundedBottomSheetDialogTheme)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.enableChatButton).setOnClickListener {
            dismiss()

            listener?.onChangeChatState()
        }

        requireView().findViewById<TextView>(R.id.openParticipantsButton).setOnClickListener {
            dismiss()

            listener?.onOpenParticipants()
        }

        // Applies values that were set before the view existed or restored from saved state.
        setSwitchChatStateVisible(switchChatStateVisible)
        setSwitchChatState(chatEnabled)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(STATE_SWITCH_CHAT_STATE_VISIBLE, switchChatStateVisible)
        outState.putBoolean(STATE_CHAT_ENABLED, chatEnabled)
    }

    //ChatMoreMenu
    override fun show(fragment: Fragment) {
        // Shown through the host fragment's child fragment manager, tagged with the simple name of
        // the BoardMoreMenuDialog class.
        show(fragment.childFragmentManager, BoardMoreMenuDialog::class.java.simpleName)
    }

    /**
     * The flag is stored first so it survives until the view exists; if the view already exists,
     * the button is updated at once.
     */
    override fun setSwitchChatStateVisible(visible: Boolean) {
        switchChatStateVisible = visible

        view?.findViewById<TextView>(R.id.enableChatButton)?.run {
            this.visibility = if(visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * When chat is enabled the button shows the disable label and icon, and when disabled the
     * enable ones, so it always offers the opposite of the current state.
     */
    override fun setSwitchChatState(enabled: Boolean) {
        chatEnabled = enabled

        view?.findViewById<TextView>(R.id.enableChatButton)?.run {
            this.setText(if(enabled) R.string.chat_menu_disable_chat else R.string.chat_menu_enable_chat)

            this.setCompoundDrawablesWithIntrinsicBounds(if(enabled) R.drawable.ic_comment_disable else R.drawable.ic_comment, 0, 0,0)

        }
    }

    companion object {

        private val STATE_SWITCH_CHAT_STATE_VISIBLE = "state.switch_chat_state_visible"

        private val STATE_CHAT_ENABLED = "state.chat_enabled"

        @JvmStatic
        fun newInstance() = ChatMoreMenuDialog()

    }
}
