/*
 * Bottom drawer with a single chat toggle button. It shares ChatMoreMenuViewModel with its parent:
 * the view model's chatEnabled flow sets the button's title and icon, and a click is forwarded to
 * the view model before the drawer closes. The binding exists only between onCreateView and
 * onDestroyView, so later callbacks check it for null.
 */
package com.zalrorex.liveboard.pages.fragments.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogChatMoreMenuBinding
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.parentViewModels
import com.zalrorex.liveboard.widget.redesign.drawer.BaseDrawer

class ChatMoreMenuDialog: BaseDrawer() {

    companion object {
        fun newInstance() = ChatMoreMenuDialog()
    }

    /**
     * Set to null in onDestroyView so the destroyed view hierarchy is not held.
     */
    private var binding: DialogChatMoreMenuBinding? = null
    private val viewModel: ChatMoreMenuViewModel by parentViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogChatMoreMenuBinding.inflate(inflater, container, false)

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.let(::initListeners)

        initObservers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun initObservers() {
        // Tied to viewLifecycleOwner, so collection stops when the view is destroyed.
        viewModel.chatEnabled.collect(viewLifecycleOwner) { isChatEnabled ->
            binding?.let { updateEnableButton(it, isChatEnabled) }
        }
    }

    private fun initListeners(binding: DialogChatMoreMenuBinding) {
        binding.enableChatButton.setOnClickListener {
            viewModel.onEnableChatButtonClick()
            // Closes right after forwarding the click; the new state is shown only the next time
            // the menu opens.
            dismiss()
        }
    }

    /**
     * true shows the disable title and icon; false shows the enable ones.
     */
    private fun updateEnableButton(binding: DialogChatMoreMenuBinding, isChatEnabled: Boolean) {
        binding.enableChatButton.setTitle(if (isChatEnabled) R.string.chat_menu_disable_chat else R.string.chat_menu_enable_chat)
        binding.enableChatButton.setStartIcon(if (isChatEnabled) R.drawable.ic_disable_chat else R.drawable.ic_chat)
    }

}
