/*
 * Shows a drawer with a group's member list and an invite form, where typed email addresses and
 * picked contacts turn into removable chips. Pending chips are kept in InviteGroupViewModel and
 * redrawn from it in onViewCreated, so they survive view recreation. Their views sit in
 * emailChipGroup ahead of its final child. Invites and member removals go through
 * SyncTaskExecutor, and their results return to syncTaskObs, which toggles the host's progress UI,
 * reloads the member list and clears the form after an invite. The host context must implement
 * ProgressHandler, and the fragment must be opened through show so its arguments exist.
 */
package com.zalrorex.liveboard.widget.redesign.drawer

import android.animation.ObjectAnimator
import android.app.Application
import android.content.Context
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
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.chip.Chip
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ContactsAutocompleteAdapter
import com.zalrorex.liveboard.adapter.MemberAdapter
import com.zalrorex.liveboard.databinding.DrawerMembersBinding
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.viewModels.InviteGroupViewModel
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.showKeyboard
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.showToast

class InviteGroupDrawerFragment : BaseDrawer() {
    /**
     * Assigned in onCreate, so it must not be touched before onCreate has run.
     */
    private lateinit var syncTaskExecutor: SyncTaskExecutor

    private var binding: DrawerMembersBinding? = null
    /**
     * Set when the input becomes empty, so that the DEL key-up which caused the emptying removes
     * no chip; it is cleared after every DEL key-up.
     */
    private var skipDeletion = false
    private var participantsAdapter: MemberAdapter? = null
    private var autocompleteAdapter: ContactsAutocompleteAdapter? = null
    private var progressHandler: ProgressHandler? = null
    /**
     * Records which action started the pending sync task, so syncTaskObs clears the invite form
     * only after INVITE and keeps typed chips after REMOVE.
     */
    private var actionButtonType: PrimaryButtonActionType? = null
    /**
     * Scoped to the fragment, so chip and list state outlive the view and are redrawn by
     * initParticipants and initInviteMethods.
     */
    private val viewModel: InviteGroupViewModel by viewModels()

    private var groupId: String? = null
    private var isGroupOwner: Boolean = false

    /**
     * Only task codes 11 to 13 and 20 are acted on; other tasks and unlisted result codes fall
     * through without effect.
     */
    private val syncTaskObs =
        Observer<SyncTaskExecutor.Task> {
            when (it.task) {
                // group membership changes
                11, 12, 13 ->
                    when (it.result) {
                        // Result 0 only shows the host's progress UI; a later result 1, 2 or 4 for
                        // the same task dismisses it.
                        0 -> showProgress()
                        1 -> {
                            dismissProgress()
                            // The member list is read again from GroupContactManager so the drawer
                            // title count and rows show the changed membership.
                            reloadContent()
                            if (actionButtonType == PrimaryButtonActionType.INVITE) {
                                clearData()
                            }
                        }

                        2, 4 -> {
                            dismissProgress()
                            // Falls back to the generic unknown-error text when the task carries
                            // no message resource.
                            var messageRes: Int = R.string.error_unknown
                            if (it.errorMsgRes != null) {
                                messageRes = it.errorMsgRes!!
                            }
                            showSnackbar(messageRes)

                            // After an invite, the form is cleared even on failure, so the chips
                            // are not kept for a retry.
                            if (actionButtonType == PrimaryButtonActionType.INVITE) {
                                clearData()
                            }
                        }
                    }

                // invitation request
                20 ->
                    when (it.result) {
                        1 -> {
                            showToast(R.string.message_invite_request_sent)
                        }

                        // A result 2 with no message resource shows nothing.
                        2 -> {
                            if (it.errorMsgRes != null) {
                                showToast(it.errorMsgRes!!)
                            }
                        }
                    }
            }
        }

    companion object {
        private const val ARG_GROUP_ID = "arg.group_id"
        private const val ARG_IS_GROUP_OWNER = "arg.group_owner"
        /**
         * Rotation angles in degrees for the dropDown arrow: TO_DOWN turns it half a turn while
         * the list is open, and TO_UP turns it back.
         */
        private const val TO_UP = 0f
        private const val TO_DOWN = 180f

        /**
         * This is the way to open the drawer with both arguments set; onCreate reads ARG_GROUP_ID
         * with !! and fails without it.
         */
        fun show(
            fragmentManager: FragmentManager,
            groupId: String,
            isGroupOwner: Boolean,
        ) {
            val fragment = InviteGroupDrawerFragment()
            val args = Bundle()
            args.putString(ARG_GROUP_ID, groupId)
            args.putBoolean(ARG_IS_GROUP_OWNER, isGroupOwner)
            fragment.arguments = args
            fragment.show(fragmentManager, InviteGroupDrawerFragment::class.simpleName)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The "as" cast throws if the host does not implement ProgressHandler; onDetach sets the
        // reference back to null.
        progressHandler = context as ProgressHandler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireArguments().run {
            groupId = getString(ARG_GROUP_ID)!!
            isGroupOwner = getBoolean(ARG_IS_GROUP_OWNER)
        }

        syncTaskExecutor = SyncTaskExecutor.getInstance(requireActivity().application)
        // The observer is registered in onCreate, before any view exists, with this fragment
        // passed as the first argument.
        syncTaskExecutor.addObserver(this, syncTaskObs, 6)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = DrawerMembersBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // initParticipants must run first: it creates participantsAdapter, whose listener
        // initListeners then sets. While it redraws contact chips, autocompleteAdapter is still
        // null, so their ignore entries are added later by initInviteMethods.
        initParticipants()
        initListeners()
        initInviteMethods()
    }

    private fun initInviteMethods() =
        with(binding!!) {
            // The button stays enabled while any chip or list entry exists or the input has text.
            binding?.inviteButton?.isEnabled = !(viewModel.isListsEmpty() && memberContactInput.text.isNullOrEmpty())
            // A new adapter is built for each view, so its ignore set is refilled from both view
            // model contact lists.
            autocompleteAdapter = ContactsAutocompleteAdapter(requireContext(), groupId)
            viewModel.listContacts.forEach {
                autocompleteAdapter?.addIgnoreContact(it.id)
            }
            viewModel.chipContacts.forEach {
                autocompleteAdapter?.addIgnoreContact(it.id)
            }

            memberContactInput.setAdapter(autocompleteAdapter)

            // Done, or an Enter key-up from a hardware keyboard, turns the typed text into an
            // email chip; returning true consumes the event.
            memberContactInput.setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (
                        event != null &&
                            event.action == KeyEvent.ACTION_UP &&
                            event.keyCode == KeyEvent.KEYCODE_ENTER
                    )
                ) {
                    makeEmailToChip()
                    true
                } else {
                    false
                }
            }

            memberContactInput.setOnKeyListener { _, keyCode, event ->
                view ?: return@setOnKeyListener false
                if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Only a caret with no selection at position 0 removes a chip, and only when
                    // emailChipGroup holds more than its final child. Example: with chips A and B
                    // and the final child, childCount is 3, so index 1 (chip B) is closed through
                    // its close-icon handler, which also updates the view model.
                    if (memberContactInput.selectionEnd == memberContactInput.selectionStart &&
                        memberContactInput.selectionEnd == 0 &&
                        !skipDeletion &&
                        emailChipGroup.childCount > 1
                    ) {
                        val chip = emailChipGroup.getChildAt(emailChipGroup.childCount - 2) as Chip
                        chip.performCloseIconClick()
                    }

                    checkHintVisibility()
                    // Resetting here means that only the first DEL after the field empties is
                    // skipped; a second DEL on the empty field removes a chip.
                    skipDeletion = false
                    return@setOnKeyListener true
                } else {
                    return@setOnKeyListener false
                }
            }

            memberContactInput.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int,
                    ) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        if (!s.isNullOrEmpty()) {
                            if (s.last().isWhitespace()) {
                                val value = s.trim()
                                if (value.isNotEmpty() && Patterns.EMAIL_ADDRESS.toRegex().matches(value)) {
                                    addInvitationByEmail(value.toString())
                                    // Emptying the field runs afterTextChanged again with an empty
                                    // value, which sets skipDeletion before this outer call goes
                                    // on.
                                    memberContactInput.setText("")
                                }
                            }

                            inviteButton.isEnabled = true
                        } else {
                            skipDeletion = true
                            // Clearing the text disables the button only when no chip or list
                            // entry remains.
                            if (viewModel.isListsEmpty()) {
                                inviteButton.isEnabled = false
                            }
                        }

                        checkHintVisibility()
                    }
                },
            )

            memberContactInput.setOnItemClickListener { _, _, position, _ ->
                val item = autocompleteAdapter?.getItem(position)

                if (item != null) {
                    // An item with id -16 is not added as a chip, but the input is still cleared.
                    if(item.id != -16L ){
                        addInvitationByContact(item)
                    }
                    memberContactInput.setText("")
                }
            }

            inviteButton.setOnClickListener {
                val context = context ?: return@setOnClickListener
                view ?: return@setOnClickListener
                // Set before the request is sent so the result branch in syncTaskObs knows to
                // clear the form.
                actionButtonType = PrimaryButtonActionType.INVITE
                LogUtils.log("Invite clicked", InviteGroupDrawerFragment::class)
                makeEmailToChip()
                // Text that makeEmailToChip turned into a chip has already been cleared. Text that
                // is not an email is still here and stops the invite with an error on the field.
                val value = memberContactInput.text.toString()
                if (value.isNotEmpty()) {
                    if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                        viewModel.addChipEmail(value)
                    } else {
                        memberContactInput.error = getString(R.string.error_incorrect_email_address)
                        return@setOnClickListener
                    }
                }

                checkHintVisibility()
                // Nothing is sent when both chip lists are empty. The result arrives later through
                // syncTaskObs.
                if (viewModel.chipContacts.isEmpty() &&
                    viewModel.chipEmails.isEmpty()
                ) {
                    return@setOnClickListener
                }

                SyncTaskExecutor.getInstance(context.applicationContext as Application)
                    .addGroupMembers(groupId!!, viewModel.chipContacts, viewModel.chipEmails)
            }

            emailChipGroup.setOnClickListener {
                view ?: return@setOnClickListener
                context ?: return@setOnClickListener
                memberContactInput.showKeyboard(dialog?.window)
            }
        }

    private fun makeEmailToChip() =
        with(binding!!) {
            val text = memberContactInput.text.toString()
            var start = 0
            var end = text.length - 1
            var isStart = false
            while (true) {
                if (start > end) break
                val check = if (isStart) text[end] <= ' ' else text[start] <= ' '
                if (!isStart) {
                    if (!check) {
                        isStart = true
                    } else {
                        start++
                    }
                } else {
                    if (!check) {
                        break
                    }
                    end--
                }
            }

            val value = text.subSequence(start, end + 1).toString()

            if (value.isNotEmpty()) {
                if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    addInvitationByEmail(value)
                    memberContactInput.setText("")
                } else {
                    // Invalid text stays in the field with an error shown, and no chip is added.
                    memberContactInput.error = getString(R.string.error_incorrect_email_address)
                    return@with
                }
            }
        }

    private fun checkHintVisibility(): DrawerMembersBinding =
        with(binding!!) {
            // childCount > 1 means at least one chip sits before the group's final child, so the
            // hint is hidden then as well as while text is typed.
            if (memberContactInput.text.isNotEmpty() || emailChipGroup.childCount > 1) {
                memberContactInput.hint = ""
            } else {
                memberContactInput.hint = resources.getString(R.string.enter_email_or_name)
            }

            return binding!!
        }

    private fun initParticipants() =
        with(binding!!) {
            // The bottom container is visible only to the group owner; non-owners see just the
            // member list.
            bottomContainer.isVisible = isGroupOwner

            participants.layoutManager = LinearLayoutManager(activity)
            participantsAdapter =
                MemberAdapter(requireContext()).also {
                    it.emptyState = MemberAdapter.EmptyState.INVITE_GROUP
                }

            if (isGroupOwner) {
                participantsAdapter?.userRole = MemberAdapter.UserRole.OWNER
            } else {
                participantsAdapter?.userRole = MemberAdapter.UserRole.PARTICIPANTS
            }

            // Chips held in the view model from before view recreation are rebuilt here without
            // being added to the view model again.
            viewModel.chipContacts.forEach {
                addContactChip(it)
            }

            viewModel.chipEmails.forEach {
                addEmailChip(it)
            }

            participants.adapter = participantsAdapter

            reloadContent()
        }

    private fun addInvitationByContact(contactEntity: ContactEntity) {
        viewModel.addChipContact(contactEntity)
        addContactChip(contactEntity)
    }

    /**
     * A contact with no name gets a chip with empty text. Its id is put in the autocomplete ignore
     * set while the chip exists and taken out when the chip is closed.
     */
    private fun addContactChip(contactEntity: ContactEntity) =
        addChip(contactEntity.name ?: "") {
            viewModel.removeChipContact(contactEntity)
            autocompleteAdapter?.removeIgnoreContact(contactEntity.id)
        }.also {
            autocompleteAdapter?.addIgnoreContact(contactEntity.id)
        }

    private fun addInvitationByEmail(email: String) {
        // An empty email still gets a chip but is not stored in the view model.
        if (email.isNotEmpty()) {
            viewModel.addChipEmail(email)
        }

        addEmailChip(email)
    }

    /**
     * Closing an email chip removes the address from both the list emails and the chip emails in
     * the view model.
     */
    private fun addEmailChip(email: String) = addChip(email) {
        viewModel.removeListEmail(email)
        viewModel.removeChipEmail(email)
    }

    private fun addChip(
        chipName: String,
        onClick: () -> Unit,
    ) = with(binding!!) {
        // When the fragment has no context, no chip is created.
        val context = context ?: return@with this

        val newChip = Chip(context)
        newChip.isCloseIconVisible = true
        newChip.isClickable = true
        newChip.isCheckable = false
        newChip.chipBackgroundColor =
            ColorStateList.valueOf(
                requireContext().getColorFromAttribute(R.attr.colorBG2),
            )

        newChip.text = chipName

        newChip.setOnCloseIconClickListener { chipParam ->
            emailChipGroup.removeView(chipParam)
            onClick.invoke()

            if (viewModel.isListsEmpty() && memberContactInput.text.isEmpty()) {
                binding?.inviteButton?.isEnabled = false
            }

            checkHintVisibility()
        }

        // Inserting at childCount - 1 keeps the group's final child last. Clearing, hint and
        // delete logic all depend on that order.
        emailChipGroup.addView(newChip, emailChipGroup.childCount - 1)
    }

    fun reloadContent(): DrawerMembersBinding {
        val drawer = binding!!
        val gcm = GroupContactManager(requireContext())
        // Both lists come from getGroupMembers with an empty second argument. The title receives a
        // null count when the group lookup returns null.
        val members: List<ContactEntity>? = gcm.getGroupMembers(groupId!!, "")?.members
        val list = gcm.getGroupMembers(groupId!!, "")?.invitedMembers
        drawer.title.text = getString(R.string.bottom_sheet_group_members_count_title, members?.size)

        if (members != null) {
            // When members is null, the adapter keeps its previous list.
            participantsAdapter?.submitList(members, list)
        }
        return drawer
    }

    private fun initListeners() =
        with(binding!!) {
            participantsAdapter?.listener = object : MemberAdapter.Listener {
                    override fun onRemoveContactFromGroups(contactId: String?) {
                        // When offline, the no-connection snackbar is shown and nothing changes.
                        if (!hasConnectionOrShowToast()) return
                        val groupsToRemove: List<String> = listOf(groupId!!)
                        // Marks the pending task as a removal so its completion does not clear
                        // chips the user is typing.
                        actionButtonType = PrimaryButtonActionType.REMOVE

                        (viewModel.listContacts as MutableList<ContactEntity>).remove(viewModel.listContacts.find { it.serverId == contactId })

                        // The contact is dropped from the view model list even when contactId is
                        // empty and no sync task is started.
                        if (!contactId.isNullOrEmpty()) {
                            syncTaskExecutor.removeContactFromGroups(contactId, groupsToRemove)
                        }
                    }
                }

            dropDown.setOnClickListener {
                val id = groupId ?: ""
                val value = memberContactInput.text.toString()

                // Shows contacts outside the group that match the current input, minus any already
                // in listContacts or chipContacts.
                val entities = GroupContactManager(requireContext()).getContactsNotInGroup(id, value)
                val foundEntities: MutableList<ContactEntity> = ArrayList()

                for (entity in entities) {
                    if (!viewModel.listContacts.contains(entity) &&
                        !viewModel.chipContacts.contains(entity)
                    ) {
                        foundEntities.add(entity)
                    }
                }

                autocompleteAdapter?.contacts = foundEntities
                memberContactInput.showDropDown()
                animationDropDown(TO_DOWN)
            }

            // Runs however the popup closes, whether by item pick or outside tap, so the arrow
            // always turns back up.
            memberContactInput.setOnDismissListener {
                animationDropDown(TO_UP)
            }
        }

    fun animationDropDown(direction: Float): DrawerMembersBinding {
        val drawer = binding!!

        // The animation starts from the arrow's current rotation, so a reversal during an
        // animation continues smoothly instead of jumping.
        val rotationAnimation =
            ObjectAnimator.ofFloat(
                drawer.dropDown,
                "rotation",
                drawer.dropDown.rotation,
                direction,
            )
        rotationAnimation.duration =
            resources.getInteger(
                com.google.android.material.R.integer.material_motion_duration_medium_2,
            ).toLong()
        rotationAnimation.start()

        return drawer
    }

    /**
     * Both progress helpers do nothing after onDetach, because the handler is null then.
     */
    private fun showProgress() = progressHandler?.showProgress()

    private fun dismissProgress() = progressHandler?.dismissProgress()

    /**
     * Returns false and shows the no-connection snackbar when the context reports no network.
     */
    private fun hasConnectionOrShowToast(): Boolean {
        if (!requireContext().hasNetworkConnection()) {
            showSnackbar(R.string.error_no_connection)
            return false
        }
        return true
    }

    private fun clearData() =
        with(binding!!) {
            // The !! requires initInviteMethods to have run before any invite result is handled.
            autocompleteAdapter!!.removeAllIgnores()
            // Setting null text runs afterTextChanged, which sets skipDeletion and may disable the
            // button again before the explicit disable below.
            memberContactInput.setText(null)

            // Every chip is removed, but the group's final child is kept.
            emailChipGroup.removeViewsInLayout(0, emailChipGroup.childCount - 1)

            inviteButton.isEnabled = false

            viewModel.clearLists()
            checkHintVisibility()
        }

    /**
     * Hides the keyboard and drops the progress handler and adapter listener, so late callbacks
     * cannot reach the detached host.
     */
    override fun onDetach() {
        super.onDetach()
        hideKeyboard()
        progressHandler = null
        participantsAdapter?.listener = null
    }

    /**
     * Chosen by the invite button or by a member removal, and read by syncTaskObs to decide
     * whether to clear the form.
     */
    enum class PrimaryButtonActionType {
        INVITE,
        REMOVE,
    }
}
