/*
 * Runs a drawer for creating a group: the user types a group name, stages invitees as chips (typed
 * email addresses or contacts picked from an autocomplete drop-down), then moves them into a
 * participants list. Staged chips and the participants list both live in CreateGroupViewModel; the
 * fragment mirrors them in chip views and in MemberAdapter. The create button sends the list
 * emails and the contacts' server ids to SyncTaskExecutor.createGroupAndInvite and closes the
 * drawer. onViewCreated must build the participants adapter before listeners attach to it, and
 * must build the autocomplete adapter after the chips exist.
 */
package com.zalrorex.liveboard.widget.redesign.drawer

import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView.OnItemClickListener
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.chip.Chip
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ContactsAutocompleteAdapter
import com.zalrorex.liveboard.adapter.MemberAdapter
import com.zalrorex.liveboard.databinding.DrawerNewGroupBinding
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.pages.viewModels.CreateGroupViewModel
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.removeFirstIf
import com.zalrorex.liveboard.util.showKeyboard
import com.zalrorex.liveboard.util.showSnackbar

class CreateGroupDrawerFragment : BaseDrawer() {

    /**
     * Set in onCreateView and cleared in onDestroyView; helpers that use binding!! throw if called
     * outside that window.
     */
    private var binding: DrawerNewGroupBinding? = null
    private val viewModel: CreateGroupViewModel by viewModels()

    /**
     * Both are read here but never assigned, so they stay null.
     */
    private var groupName: String? = null
    private var groupId: String? = null
    /**
     * Stops one backspace from removing a chip when that same backspace has just emptied the text
     * field.
     */
    private var skipDeletion = false

    /**
     * Created in initParticipants, which runs before initListeners attaches its remove listener.
     */
    private var participantsAdapter: MemberAdapter? = null
    /**
     * Its ignore list holds ids of contacts already chosen, so they are not offered again.
     */
    private var autocompleteAdapter: ContactsAutocompleteAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DrawerNewGroupBinding.inflate(inflater, container, false)

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: initParticipants sets participantsAdapter, which initListeners uses.
        // addContactChip can run before initInviteMethods creates autocompleteAdapter, so
        // initInviteMethods adds the chip contacts to the ignore list again.
        initUi()
        initParticipants()
        initListeners()
        initInviteMethods()
    }

    private fun initUi() = binding!!.apply {
        inputGroupName.hideEndIcon()
        inputGroupName.activity = requireActivity()
    }

    private fun initListeners() = binding!!.apply {
        inputGroupName.inputField?.doAfterTextChanged { name ->
            if (name == null) return@doAfterTextChanged

            // Matches empty or whitespace-only text, for example "   ". This shows the error state
            // and disables the create button until a real character is typed.
            if (name.matches("^\\s*$".toRegex())) {
                inputGroupName.setState(5)
                inputGroupName.setAdditionalInfo(getString(R.string.error_name_can_not_contain_symbols))
                createGroup.setDisableState()
                return@doAfterTextChanged
            }

            inputGroupName.setState(2)
            inputGroupName.hideAdditionalInfo()

            if (name.isBlank()) {
                createGroup.setDisableState()
            } else {
                createGroup.setDefaultState()
            }
        }

        participantsAdapter?.listener = object : MemberAdapter.Listener {
            // The same id is checked against a contact's serverId and against the invited email
            // strings, so one handler removes either kind of participant.
            override fun onRemoveContactFromGroups(contactId: String?) {
                if (!hasConnectionOrShowToast()) return

                if (contactId.isNullOrEmpty()) return

                // The removed contact's local id is taken off the autocomplete ignore list, so the
                // contact can be suggested again.
                viewModel.getListContacts().removeFirstIf { it.serverId == contactId }?.also {
                    autocompleteAdapter?.removeIgnoreContact(it.id)
                }

                viewModel.getListEmails().removeFirstIf { it == contactId }

                participantsAdapter?.submitList(viewModel.getListContacts(), viewModel.getListEmails())
            }
        }

        // Builds suggestions each time the arrow is clicked. It takes contacts outside the group
        // that match the current text, then drops those already in the participants list or staged
        // as chips.
        dropDown.setOnClickListener {
            val groupId = groupId ?: ""
            val constraint: String = memberContactInput.text.toString()
            val listContacts = GroupContactManager(requireContext())
                .getContactsNotInGroup(groupId, constraint)
                .filter { !viewModel.getListContacts().contains(it) && !viewModel.getChipContacts().contains(it) }
            autocompleteAdapter?.contacts = listContacts
            memberContactInput.showDropDown()
            animationDropDown(TO_DOWN)
        }
        // Turns the arrow back when the list closes for any reason.
        memberContactInput.setOnDismissListener { animationDropDown(TO_UP) }

        createGroup.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            val name = inputGroupName.getText()
            // An empty name shows the required-name error and creates nothing. Chips that were
            // never moved into the list with the invite button are not sent.
            if (name != groupName) {
                if (name.isEmpty()) {
                    inputGroupName.setState(5)
                    inputGroupName.setAdditionalInfo(resources.getString(R.string.error_group_name_required))
                    return@setOnClickListener
                }

                AnalyticsUtils.logEvent("group_create_ok")

                inputGroupName.hideKeyboard()

                // Contacts are sent by server id and emails as typed.
                val contactIds = viewModel.getListContacts().map { it.serverId }
                SyncTaskExecutor.getInstance(activity.application).createGroupAndInvite(
                    name, viewModel.getListEmails(), contactIds
                )
                dismiss()
            }
        }
    }

    private fun initInviteMethods() = binding!!.apply {
        // Only the list state and the input text at setup decide this first value. The text
        // watcher and the chip close handlers update it later.
        inviteButton.isEnabled = !(viewModel.isListsEmpty() && !memberContactInput.text.isNullOrEmpty())

        autocompleteAdapter = ContactsAutocompleteAdapter(requireContext(), groupId)
        viewModel.getListContacts().forEach { autocompleteAdapter?.addIgnoreContact(it.id) }
        viewModel.getChipContacts().forEach { autocompleteAdapter?.addIgnoreContact(it.id) }
        memberContactInput.setAdapter(autocompleteAdapter)

        // IME Done, or a released hardware Enter key, tries to turn the typed text into an email
        // chip.
        memberContactInput.setOnEditorActionListener { _, actionId, event ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                makeEmailToChip()
                true
            } else {
                false
            }
        }

        memberContactInput.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
            return@setOnKeyListener if (keyCode == KeyEvent.KEYCODE_DEL) {
                // Fires only for a caret (no selection) at position 0 with at least one chip.
                // Example: the field holds "a" and backspace is pressed. The text becomes empty,
                // so the watcher sets skipDeletion and no chip is removed. The next backspace
                // removes the chip just before the input.
                if (memberContactInput.selectionEnd == memberContactInput.selectionStart
                    && memberContactInput.selectionEnd == 0 && !skipDeletion
                    && emailChipGroup.childCount > 1
                ) {
                    // childCount - 1 is the input field, so childCount - 2 is the last chip. Its
                    // close click runs the normal removal path.
                    val chip = emailChipGroup.getChildAt(emailChipGroup.childCount - 2) as Chip
                    chip.performCloseIconClick()
                }
                checkHintVisibility()
                skipDeletion = false
                true
            } else {
                false
            }
        }

        memberContactInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    skipDeletion = true
                    if (viewModel.isListsEmpty()) {
                        inviteButton.isEnabled = false
                    }
                } else {
                    if (s.last().isWhitespace()) {
                        val email = s.trim().toString()
                        if (email.isNotEmpty() && email.matches(Patterns.EMAIL_ADDRESS.toRegex())) {
                            addInvitationByEmail(email)
                            memberContactInput.setText("")
                        }
                    }

                    inviteButton.isEnabled = true
                }

                checkHintVisibility()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // no implementation
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // no implementation
            }
        })

        // The picked contact becomes a chip and is added to the ignore list inside addContactChip.
        memberContactInput.onItemClickListener = OnItemClickListener { _, _, position, _ ->
            autocompleteAdapter?.let {
                addInvitationByContact(it.getItem(position))
                memberContactInput.setText("")
            }
        }

        inviteButton.setOnClickListener {
            context ?: return@setOnClickListener
            view ?: return@setOnClickListener

            LogUtils.log("Invite clicked", CreateGroupDrawerFragment::class)

            // Valid text becomes a chip and the field is cleared. Any text left here is text that
            // makeEmailToChip rejected.
            makeEmailToChip()

            val emailText = memberContactInput.text.toString()
            if (emailText.isNotEmpty()) {
                if (!Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
                    memberContactInput.error = getString(R.string.error_incorrect_email_address)
                    return@setOnClickListener
                }

                viewModel.addChipEmail(emailText)
            }

            // Moves all staged chips into the participants list, then empties both chip lists, so
            // a chip is never both staged and listed.
            viewModel.addAllChipsToList(viewModel.getChipContacts(), viewModel.getChipEmails())
            viewModel.removeAllChipEmails()
            viewModel.removeAllChipContacts()

            participantsAdapter?.submitList(viewModel.getListContacts(), viewModel.getListEmails())

            memberContactInput.setText(null)
            // Removes every chip view while keeping the trailing input field.
            emailChipGroup.removeViewsInLayout(0, emailChipGroup.childCount - 1)
            checkHintVisibility()
        }

        // Tapping empty space in the chip area focuses the input and opens the keyboard.
        emailChipGroup.setOnClickListener {
            view ?: return@setOnClickListener
            context ?: return@setOnClickListener

            memberContactInput.showKeyboard(dialog?.window)
        }
    }

    private fun makeEmailToChip() = binding!!.apply {
        val input = memberContactInput.text.toString()
        // Trims every character up to and including a space, which covers control characters as
        // well as whitespace. Invalid text stays in the field and gets an error.
        val trimStartEnd = input.trim { it <= ' ' }
        if (trimStartEnd.isNotEmpty()) {
            if (!Patterns.EMAIL_ADDRESS.matcher(trimStartEnd).matches()) {
                memberContactInput.error = getString(R.string.error_incorrect_email_address)
                return@apply
            }

            addInvitationByEmail(trimStartEnd)
            memberContactInput.setText("")
        }
    }

    /**
     * Rotates the arrow from its current angle to the target. TO_DOWN (180) is used while the list
     * is open and TO_UP (0) when it closes. The duration comes from a Material motion resource.
     */
    fun animationDropDown(to: Float) = binding!!.apply {
        val rotate: ObjectAnimator =
            ObjectAnimator.ofFloat(dropDown, "rotation", dropDown.rotation, to)
        rotate.setDuration(
            resources.getInteger(com.google.android.material.R.integer.material_motion_duration_medium_2).toLong()
        )
        rotate.start()
    }

    /**
     * Shows a snackbar and returns false when there is no network connection.
     */
    private fun hasConnectionOrShowToast(): Boolean {
        if (!requireContext().hasNetworkConnection()) {
            showSnackbar(R.string.error_no_connection)
            return false
        }

        return true
    }

    private fun initParticipants() = binding!!.apply {
        participants.layoutManager = LinearLayoutManager(activity)

        // The owner role and create-group empty state are fixed here. The list is filled from the
        // view model, so participants show again when the view is rebuilt.
        participantsAdapter = MemberAdapter(requireContext()).apply {
            userRole = MemberAdapter.UserRole.OWNER
            emptyState = MemberAdapter.EmptyState.CREATE_GROUP
            submitList(viewModel.getListContacts(), viewModel.getListEmails())
        }

        // Rebuilds chip views from the staged lists kept in the view model.
        viewModel.getChipContacts().forEach { addContactChip(it) }
        viewModel.getChipEmails().forEach { addEmailChip(it) }

        participants.adapter = participantsAdapter
    }

    private fun checkHintVisibility() = binding!!.apply {
        // A childCount above 1 means at least one chip besides the input field. The hint is hidden
        // while there is text or a chip.
        if (memberContactInput.text.isNotEmpty() || emailChipGroup.childCount > 1) {
            memberContactInput.hint = ""
        } else {
            memberContactInput.hint = resources.getString(R.string.enter_email_or_name)
        }
    }

    private fun addInvitationByContact(contact: ContactEntity) {
        viewModel.addChipContact(contact)
        addContactChip(contact)
    }

    /**
     * A contact with a null name gets a chip with empty text. Removing the chip unstages the
     * contact and lets it be suggested again.
     */
    private fun addContactChip(contact: ContactEntity) {
        addChip(contact.name ?: "") {
            viewModel.removeChipContact(contact)
            autocompleteAdapter?.removeIgnoreContact(contact.id)
        }
        autocompleteAdapter?.addIgnoreContact(contact.id)
    }

    private fun addInvitationByEmail(email: String) {
        viewModel.addChipEmail(email)
        addEmailChip(email)
    }

    private fun addEmailChip(email: String) {
        addChip(email) { viewModel.removeChipEmail(email) }
    }

    /**
     * No chip is added when the fragment has no context. The close handler removes the view first,
     * then the staged entry, then updates the invite button and hint.
     */
    private fun addChip(text: String, onRemove: () -> Unit) = binding!!.apply {
        val context = context ?: return@apply
        val chip = Chip(context)
        chip.isCloseIconVisible = true
        chip.isClickable = true
        chip.isCheckable = false
        chip.chipBackgroundColor = ColorStateList.valueOf(
            requireContext().getColorFromAttribute(R.attr.colorBG2)
        )
        chip.text = text
        chip.setOnCloseIconClickListener {
            emailChipGroup.removeView(chip)

            onRemove()

            if (viewModel.isListsEmpty() && memberContactInput.text.isNotEmpty()) {
                inviteButton.isEnabled = false
            }

            checkHintVisibility()
        }
        // The last child of the chip group is the input field, so chips go before it
        emailChipGroup.addView(chip, emailChipGroup.childCount - 1)
    }

    /**
     * Clears the binding so the destroyed view is not held.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Only cancellation (back press or outside tap) logs this event; dismiss() after creating does
     * not.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        AnalyticsUtils.logEvent("group_create_cancel")
    }
    /**
     * Stored in the arguments by showCreateGroupDialog.
     */
    private enum class Type { CREATE, RENAME }

    companion object {

        private const val ARG_GROUP_TYPE = "arg.group_type"

        private const val TO_UP = 0.0f
        private const val TO_DOWN = 180.0f

        /**
         * Opens the drawer in CREATE mode, tagged with the class's simple name.
         */
        fun showCreateGroupDialog(manager: FragmentManager) {
            val fragment = CreateGroupDrawerFragment().apply {
                this.arguments = Bundle().apply {
                    putSerializable(ARG_GROUP_TYPE, Type.CREATE)
                }
            }
            fragment.show(manager, CreateGroupDrawerFragment::class.simpleName)
        }
    }
}
