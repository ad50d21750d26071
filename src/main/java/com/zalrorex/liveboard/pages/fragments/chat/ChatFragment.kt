/*
 * Shows a board's chat screen. The view model from parentViewModels supplies the message list,
 * visibility flags and one-shot events, which onViewCreated binds to the inflated views; clicks
 * and text edits go back to it through listeners. A separate more-menu view model, scoped to this
 * fragment, passes chat state changes from the options dialog back to the chat view model. Each
 * emitted message list only adds the entries past those the adapter already holds, so a list that
 * is not longer than before changes nothing but the empty-state group.
 */
package com.zalrorex.liveboard.pages.fragments.chat

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ChatListAdapter
import com.zalrorex.liveboard.databinding.FragmentChatBinding
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.isLandscape
import com.zalrorex.liveboard.pages.extensions.isTablet
import com.zalrorex.liveboard.pages.extensions.parentViewModels
import com.zalrorex.liveboard.pages.extensions.showDialog
import com.zalrorex.liveboard.persistence.room.entity.MessageEntity
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.isKeyboardShown

class ChatFragment : Fragment() {

    private val viewModel: ChatFragmentViewModel by parentViewModels()
    private val moreMenuViewModel: ChatMoreMenuViewModel by viewModels()

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment does not hold the view
     * hierarchy while it has no view.
     */
    private var binding: FragmentChatBinding? = null

    /**
     * Last keyboard state seen by the layout listener, compared on each layout to detect a show or
     * hide.
     */
    private var keyboardOpen = false
    private lateinit var chatListAdapter: ChatListAdapter
    private lateinit var chatLayoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate, so it runs once per fragment instance, not each time the view is
        // recreated.
        viewModel.init()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentChatBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // All four setup steps are skipped if the binding is absent.
        binding?.let {
            initObservers(it)
            initViews(it)
            initClickListeners(it)
            initMessagesList(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun initObservers(binding: FragmentChatBinding) {
        viewModel.messages.collect(viewLifecycleOwner) { messages ->
            updateMessagesList(binding, messages)
        }
        viewModel.disabledMessageVisible.collect(viewLifecycleOwner) { visible ->
            binding.disabledMessage.isGone = !visible
        }
        viewModel.sendButtonVisible.collect(viewLifecycleOwner) { visible ->
            binding.sendButton.isGone = !visible
        }
        viewModel.messageEditorVisible.collect(viewLifecycleOwner) { visible ->
            binding.messageEditor.isGone = !visible
        }
        viewModel.chatProgressVisible.collect(viewLifecycleOwner) { visible ->
            binding.chatProgress.isGone = !visible
        }
        viewModel.bottomDividerVisible.collect(viewLifecycleOwner) { visible ->
            binding.bottomDivider.isGone = !visible
        }
        // Reads the current binding when the value arrives, not the binding captured at setup.
        viewModel.participantsCount.collect(viewLifecycleOwner) { participantsCount ->
            this.binding?.let {
                updateParticipantsCount(it, participantsCount)
            }
        }
        viewModel.scrollToMessagesEnd.collect(viewLifecycleOwner) {
            this.binding?.let {
                scrollMessagesToEnd(it)
            }
        }
        viewModel.hideKeyboard.collect(viewLifecycleOwner) {
            hideKeyboard()
        }
        viewModel.resetEditText.collect(viewLifecycleOwner) {
            binding.messageEditor.setText("")
        }
        moreMenuViewModel.onChangeChatState.collect(viewLifecycleOwner) {
            viewModel.onChatStateChange()
        }
    }

    private fun initClickListeners(binding: FragmentChatBinding) {
        binding.toolbar.setNavigationOnClickListener {
            hideKeyboard()
            viewModel.onCloseChatClick()
        }
        binding.sendButton.setOnClickListener {
            viewModel.onSendButtonClick()
        }
        binding.moreMenuButton.setOnClickListener {
            hideKeyboard()
            // Passes the current enabled state to the menu view model before the dialog opens, so
            // the dialog starts from it.
            moreMenuViewModel.setChatEnabled(viewModel.chatState.value == ChatState.ENABLED)
            showDialog(ChatMoreMenuDialog.newInstance(), childFragmentManager)
        }
        binding.messageEditor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // A null Editable is sent as empty text. The send button is enabled only for non-blank
            // text, so input of only spaces keeps it disabled.
            override fun afterTextChanged(s: Editable?) {
                viewModel.onEditTextChange(s ?: "")
                binding.sendButton.isEnabled = !s.isNullOrBlank()
            }
        })
    }

    private fun initViews(binding: FragmentChatBinding) {
        binding.moreMenuButton.isVisible = viewModel.isOwner
        // Landscape or tablet layouts get a close icon; others get a back arrow.
        if (isLandscape || requireActivity().isTablet()) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_close)
        } else binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_gray)
    }

    private fun initMessagesList(binding: FragmentChatBinding) {
        chatLayoutManager = LinearLayoutManager(activity).apply {
            // Anchors a short list to the bottom, as chat lists usually are.
            stackFromEnd = true
        }
        binding.messagesList.let { messages ->
            messages.layoutManager = chatLayoutManager
            chatListAdapter = ChatListAdapter(requireContext(), viewModel.boardId)
            messages.adapter = chatListAdapter
            // Keep the last message in view when the keyboard toggles or the list is resized
            messages.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                val isKeyboardShown = isKeyboardShown(binding.messageEditor)
                // Scrolls only when the keyboard state changed or the list's bottom edge moved;
                // posting defers the scroll until the current layout pass finishes.
                if (isKeyboardShown != keyboardOpen || oldBottom != bottom) {
                    messages.post {
                        messages.scrollToPosition(chatListAdapter.itemCount - 1)
                    }
                    // Updated after the check, so the next layout compares against this state.
                    keyboardOpen = isKeyboardShown
                }
            }
        }
    }

    private fun updateParticipantsCount(binding: FragmentChatBinding, participantsCount: Int) {
        // The count selects the plural form and is also formatted into the text.
        binding.toolbar.subtitle = resources.getQuantityString(
            R.plurals.chat_screen_subtitle,
            participantsCount,
            participantsCount
        )
    }

    private fun scrollMessagesToEnd(binding: FragmentChatBinding) {
        binding.messagesList.scrollToPosition(chatListAdapter.itemCount - 1)
    }

    private fun updateMessagesList(binding: FragmentChatBinding, messages: List<MessageEntity>) {
        // The empty-state group shows only for an empty list, even when the list is not longer
        // than before.
        binding.noMessageGroup.isVisible = messages.isEmpty()
        val loadedMessagesCount = chatListAdapter.messagesCount
        // If the adapter holds 5 messages and the list has 5, nothing is added; with 8, subList(5,
        // 8) passes only the last 3.
        if (messages.size <= loadedMessagesCount) {
            return
        }
        val newMessagesCount =
            chatListAdapter.addMessages(messages.subList(loadedMessagesCount, messages.size))
        // Shifts the last fully visible position by the count addMessages returns; if item 4 was
        // last fully visible and 3 are added, the list scrolls to 7.
        val scrollToPosition = chatLayoutManager.findLastCompletelyVisibleItemPosition() + newMessagesCount
        binding.messagesList.scrollToPosition(scrollToPosition)
    }
}
