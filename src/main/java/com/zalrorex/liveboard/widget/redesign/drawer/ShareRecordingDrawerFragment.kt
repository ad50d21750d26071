/*
 * Shows a drawer for sharing one recording: it lists who already has the recording and lets the
 * user pick more contacts as chips. onCreate registers syncTaskObs on the shared SyncTaskExecutor
 * and then asks it for the recording's shared contacts. Task 29 results fill the member list and
 * hide those contacts from suggestions. Picking a suggestion adds the contact to both the
 * fragment's contacts list and the view model, and places a chip before the text input. The share
 * button sends the selected server ids, and the member adapter's remove callback sends a single
 * id; when task 28 succeeds, the shared list is reloaded and clearData resets the input.
 */
package com.zalrorex.liveboard.widget.redesign.drawer

import android.animation.ObjectAnimator
import android.app.Application
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.chip.Chip
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ContactsAutocompleteAdapter
import com.zalrorex.liveboard.adapter.MemberAdapter
import com.zalrorex.liveboard.databinding.DrawerShareRecordingBinding
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.pages.viewModels.ShareRecordingViewModel
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.showKeyboard

class ShareRecordingDrawerFragment : BaseDrawer() {

    /**
     * The last request sent; clearData wipes chips and the selection only after a SHARE.
     */
    enum class PrimaryButtonActionType {
        SHARE, REMOVE
    }

    private var binding: DrawerShareRecordingBinding? = null

    private val viewModel: ShareRecordingViewModel by viewModels()

    /**
     * Contacts picked in this drawer but not yet shared, kept in step with viewModel.contacts;
     * each chip's remove callback takes its contact out of both.
     */
    private var contacts: ArrayList<ContactEntity> = arrayListOf()
    /**
     * Contacts the recording is already shared with, replaced on each successful task 29 result
     * and used to filter the drop-down.
     */
    private var addedContacts: ArrayList<ContactEntity> = arrayListOf()

    private var participantsAdapter: MemberAdapter? = null
    private var autocompleteAdapter: ContactsAutocompleteAdapter? = null

    private var actionButtonType: PrimaryButtonActionType? = null

    /**
     * When true, one backspace at the start of the input does not remove a chip; the key listener
     * sets it back to false after every delete key.
     */
    private var skipDeletion: Boolean = false

    /**
     * Holds -1 until onCreate reads the argument.
     */
    private var recordingId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws if the fragment was not built through newInstance.
        recordingId = requireArguments().getLong(ARG_RECORDING_ID)

        SyncTaskExecutor.getInstance(requireContext().applicationContext as Application)
            .apply {
                // The observer is added before the request on the next line, so that request's
                // result reaches syncTaskObs.
                addObserver(this@ShareRecordingDrawerFragment, syncTaskObs, 32)
                getRecordingSharedContacts(recordingId)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DrawerShareRecordingBinding.inflate(inflater, container, false)
        // The init helpers use binding!!, so they must run after this point.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: initParticipants creates participantsAdapter before initListeners sets
        // its listener. Chips drawn in initParticipants run before autocompleteAdapter exists, so
        // initInviteMethods adds the view model's contacts to the ignore list again.
        initData()
        initParticipants()
        initListeners()
        initInviteMethods()
    }

    private fun initData(): DrawerShareRecordingBinding {
        return binding!!.apply {
                    // Reads the same id that onCreate already stored.
                    requireArguments().let {
                    recordingId = it.getLong(ARG_RECORDING_ID)
                }
            }
    }

    private fun initParticipants(): DrawerShareRecordingBinding {
        return binding!!.apply {

            sharedMembers.layoutManager = LinearLayoutManager(activity)
            participantsAdapter = MemberAdapter(requireContext())


            // The view model's contacts outlive the view, so chips for earlier picks are rebuilt
            // here.
            contacts.addAll(viewModel.contacts)

            contacts.forEach { contact ->
                addContactChip(contact)
            }

            participantsAdapter?.emptyState = MemberAdapter.EmptyState.RECORDING

            sharedMembers.adapter = participantsAdapter
        }
    }

    private fun initInviteMethods(): DrawerShareRecordingBinding {
        return binding!!.apply {
            // The button is disabled only when the view model's lists are empty and the input
            // holds text; with empty lists and an empty input it stays enabled.
            shareButton.isEnabled = !(viewModel.isListsEmpty() && !memberContactInput.text.isNullOrEmpty())
            autocompleteAdapter = ContactsAutocompleteAdapter(requireContext(), null)

            viewModel.contacts.forEach {
                autocompleteAdapter?.addIgnoreContact(it.id)
            }
            memberContactInput.setAdapter(autocompleteAdapter)
            memberContactInput.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
                if (view == null) {
                    return@OnKeyListener false
                }
                if (event.action != KeyEvent.ACTION_UP) {
                    return@OnKeyListener false
                }
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (memberContactInput.selectionEnd == memberContactInput.selectionStart) {
                        // A backspace with the caret collapsed at position 0 removes the last
                        // chip. The input is the group's last child, so that chip is at childCount
                        // - 2; for example, 3 chips plus the input give childCount 4 and index 2.
                        // performCloseIconClick runs the chip's normal close path.
                        if (memberContactInput.selectionEnd == 0 && !skipDeletion) {
                            // Delete the last contact
                            if (contactChipGroup.childCount > 1) {
                                (contactChipGroup.getChildAt(contactChipGroup.childCount - 2) as Chip).performCloseIconClick()
                            }
                        }
                    }
                    checkHintVisibility()
                    skipDeletion = false
                    // Every delete key on ACTION_UP is consumed, whether or not a chip was
                    // removed.
                    return@OnKeyListener true
                }
                return@OnKeyListener false
            })
            memberContactInput.setOnItemClickListener { _, _, position, _ ->
                autocompleteAdapter?.let {
                    // An item whose id is -16 is not added, but the typed text is cleared either
                    // way.
                    if (it.getItem(position).id != -16L) {
                        addInvitationByContact(it.getItem(position))
                    }
                    memberContactInput.setText("")
                }
            }


            shareButton.setOnClickListener {
                // Nothing is sent when no contact is selected, even if the button is enabled.
                if (context == null || view == null || contacts.isEmpty()) {
                    return@setOnClickListener
                }

                LogUtils.log("Share button clicked", this@ShareRecordingDrawerFragment::class)

                actionButtonType = PrimaryButtonActionType.SHARE
                checkHintVisibility()

                // Only server ids are sent; the emails list is empty.
                val contactsId = contacts.map { it.serverId }
                val emails = emptyList<String>()

                SyncTaskExecutor.getInstance(requireContext().applicationContext as Application)
                    .shareRecordingWith(recordingId, contactsId, emails, 0)
            }


            contactChipGroup.setOnClickListener {
                view ?: return@setOnClickListener
                context ?: return@setOnClickListener

                memberContactInput.showKeyboard(dialog?.window)
            }
        }
    }

    private fun initListeners(): DrawerShareRecordingBinding {
        return binding!!.apply {
            participantsAdapter?.listener = object : MemberAdapter.Listener {
                override fun onRemoveContactFromGroups(contactId: String?) {
                    // For a removal, the id goes in the second list and the first is empty. REMOVE
                    // makes clearData keep the chips and the current selection.
                    if (!hasConnectionOrShowToast() || contactId == null || contactId.isEmpty()) return
                    actionButtonType = PrimaryButtonActionType.REMOVE
                    SyncTaskExecutor.getInstance(requireContext().applicationContext as Application)
                        .shareRecordingWith(recordingId, listOf(), listOf(contactId), 0)
                }
            }

            dropDown.setOnClickListener {
                val currentUserInput = memberContactInput.text.toString()

                // The drop-down lists contacts matching the typed text, minus those already shared
                // or selected, as judged by ContactEntity equality.
                val contacts = GroupContactManager(requireContext()).getContacts(currentUserInput)
                val addedContacts = this@ShareRecordingDrawerFragment.addedContacts
                val selectedContacts = this@ShareRecordingDrawerFragment.contacts

                val filteredContactList = contacts.filter { !addedContacts.contains(it) && !selectedContacts.contains(it) }
                autocompleteAdapter?.contacts = filteredContactList as ArrayList<ContactEntity>

                memberContactInput.showDropDown()
                // The arrow turns to 180 degrees while the list is open, and the dismiss listener
                // turns it back to 0.
                animationDropDown(TO_DOWN)
            }

            memberContactInput.setOnDismissListener {
                animationDropDown(TO_UP)
            }
        }
    }

    /**
     * Starts from the arrow's current rotation, so a second tap mid-animation continues from where
     * the arrow stands.
     */
    fun animationDropDown(direction: Float): DrawerShareRecordingBinding {
        binding!!.let {
            val rotation = ObjectAnimator.ofFloat(it.dropDown, View.ROTATION, it.dropDown.rotation, direction)
            rotation.duration = resources.getInteger(com.google.android.material.R.integer.material_motion_duration_medium_2).toLong()
            rotation.start()
        }
        return binding!!
    }

    private fun hasConnectionOrShowToast(): Boolean {
        if (!requireContext().hasNetworkConnection()) {
            showSnackbar(R.string.error_no_connection)
            return false
        }
        return true
    }

    private fun showProgress(): DrawerShareRecordingBinding {
        return binding!!.apply {
            progressBar.visibility = View.VISIBLE
        }
    }

    private fun dismissProgress() {
        binding?.progressBar?.visibility = View.GONE
    }

    /**
     * This shows the hint when there is no input and no contacts selected
     */
    private fun checkHintVisibility(): DrawerShareRecordingBinding {
        return binding!!.apply {
            // The input itself is always one child, so a count above 1 means at least one chip is
            // present.
            if (memberContactInput.text.length > 0 || contactChipGroup.childCount > 1) {
                memberContactInput.hint = ""
            } else {
                memberContactInput.hint = resources.getString(R.string.enter_email_or_name)
            }
        }
    }

    /**
     * Event triggered when user click on contact list to include
     */
    private fun addInvitationByContact(contact: ContactEntity) {
        contacts.add(contact)
        viewModel.addContact(contact)
        addContactChip(contact)
        // Selecting a contact always enables sharing.
        binding?.shareButton?.isEnabled = true
    }

    /**
     * Include name on chip view
     */
    private fun addContactChip(contact: ContactEntity) {
        addChip(contact.name ?: "") {
            contacts.remove(contact)
            viewModel.removeContact(contact)
            autocompleteAdapter?.removeIgnoreContact(contact.id)
        }
        // The contact is no longer suggested; removing the chip lifts the ignore.
        autocompleteAdapter?.addIgnoreContact(contact.id)
    }

    /**
     * Add chip with contact name
     */
    private fun addChip(text: String, onRemove: () -> Unit): DrawerShareRecordingBinding {
        return binding!!.apply {
            // Without a context, no chip is added and the binding is returned unchanged.
            val chipContext = context ?: return@apply
            Chip(chipContext).apply {
                isCloseIconVisible = true
                isClickable = true
                isCheckable = false
                chipBackgroundColor = ColorStateList.valueOf(requireContext().getColorFromAttribute(R.attr.colorBG2))
                setText(text)
                setOnCloseIconClickListener {
                    contactChipGroup.removeView(it)
                    onRemove()
                    // This mirrors the start-up rule: sharing is disabled only when the lists are
                    // empty and text remains.
                    if (viewModel.isListsEmpty() && memberContactInput.text.isNotEmpty()) {
                        shareButton.isEnabled = false
                    }
                    checkHintVisibility()
                }

                // Chips go before the input, which stays the last child of the group
                contactChipGroup.addView(this, contactChipGroup.childCount - 1)

                checkHintVisibility()
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        AnalyticsUtils.logEvent("recording_share_with_contacts_cancel")
    }

    private fun clearData(): DrawerShareRecordingBinding {
        return binding!!.apply {
            // Throws if initInviteMethods has not created the adapter yet.
            val nonNullAutocompleteAdapter = autocompleteAdapter!!
            nonNullAutocompleteAdapter.removeAllIgnores()
            memberContactInput.setText(null)

            if (actionButtonType == PrimaryButtonActionType.SHARE) {
                // Removes every child except the last one, the input.
                contactChipGroup.removeViewsInLayout(0, contactChipGroup.childCount - 1)
            }

            checkHintVisibility()

            // The selection is cleared in both places only after a share, once its chips are gone.
            if (actionButtonType == PrimaryButtonActionType.SHARE) {
                contacts.clear()
                (viewModel.contacts as MutableList<ContactEntity>).clear()
            }
        }
    }

    /**
     * For task 29, result 0 shows the progress bar, 1 delivers the contact list and 2 shows the
     * error message if one is given.
     */
    private val syncTaskObs = Observer<SyncTaskExecutor.Task> { event ->
        // Task 29 delivers the contacts the recording is shared with
        if (event.task == 29) {
            when (event.result) {
                0 -> showProgress()
                1 -> {
                    dismissProgress()
                    val contactList = event.data as List<ContactEntity>
                    // Replacing addedContacts lets the drop-down filter exclude everyone the
                    // recording now reaches.
                    addedContacts = ArrayList(contactList)
                    participantsAdapter?.submitList(addedContacts, null)
                    for (contact in addedContacts) {
                        // Shared contacts are also kept out of the suggestions.
                        autocompleteAdapter?.addIgnoreContact(contact.id)
                    }
                }

                2 -> {
                    dismissProgress()
                    event.errorMsgRes?.let { showToast(it) }
                }
            }
        }
        // Task 28 reports a finished share or removal, so the shared contacts are reloaded
        if (event.task == 28 && event.result == 1) {
            dismissProgress()
            val syncTaskExecutor = SyncTaskExecutor.getInstance(requireContext().applicationContext as Application)
            syncTaskExecutor.getRecordingSharedContacts(recordingId)
            // clearData relies on actionButtonType, which was set by whichever action sent the
            // request.
            clearData()
        }
    }

    override fun onDetach() {
        super.onDetach()
        hideKeyboard()
        // Clearing the listener stops remove taps from calling into a detached fragment.
        participantsAdapter?.listener = null
    }

    companion object {
        const val TAG = "CustomDialogFragment"
        private const val ARG_RECORDING_ID = "arg.recording_id"
        private const val TO_DOWN: Float = 180f
        private const val TO_UP: Float = 0f

        /**
         * Use this factory: onCreate requires ARG_RECORDING_ID in the arguments.
         */
        fun newInstance(recordingId: Long): ShareRecordingDrawerFragment {
            val fragment = ShareRecordingDrawerFragment()
            val bundle = Bundle()
            bundle.putLong(ARG_RECORDING_ID, recordingId)

            fragment.arguments = bundle
            return fragment
        }
    }
}
