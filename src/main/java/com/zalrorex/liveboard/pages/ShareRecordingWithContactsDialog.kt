/*
 * Lets the user edit which contacts a recording is shared with, then hands the net change to a
 * host listener. On creation it asks SyncTaskExecutor for the current shared contacts and observes
 * the result, which fills the added-contacts list, the already-shared count and the autocomplete
 * ignore list. Picking a suggestion or removing a row updates two pending sets of server ids,
 * additions and removals. The Done button is enabled only while a change is pending and no load is
 * running; pressing it reports both sets plus the resulting share count and dismisses.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.AddedContactAdapter
import com.zalrorex.liveboard.adapter.ContactsAutocompleteAdapter
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.persistence.entity.ContactEntity
import com.zalrorex.liveboard.text.ClearErrorTextWatcher
import com.zalrorex.liveboard.util.AnalyticsUtils

class ShareRecordingWithContactsDialog : DialogFragment(), AddedContactAdapter.Listener {

    interface Listener {
        fun onReShareRecordingWithContacts(recordingId: Long, addContactsId: List<String>,
                                           removeContactsId: List<String>,
                                           sharedNumber: Int)
    }

    companion object {
        private const val ARG_RECORDING_ID = "arg.recording_id"

        /**
         * Callers must create the dialog here, because onCreate dereferences arguments with !! and
         * reads the recording id from them.
         */
        fun newInstance(recordingId: Long): ShareRecordingWithContactsDialog {
            val args = Bundle()
            args.putLong(ARG_RECORDING_ID, recordingId)
            val fragment = ShareRecordingWithContactsDialog()
            fragment.arguments = args
            return fragment
        }
    }

    private var listener: Listener? = null
    /**
     * Stays -1 until onCreate reads the argument, and onShareClick throws for any id of zero or
     * below.
     */
    private var recordingId: Long = -1

    /**
     * Pending additions and removals; addContact and onContactRemoved keep the two sets disjoint,
     * and LinkedHashSet keeps selection order without duplicates.
     */
    private val addContactIds = LinkedHashSet<String>()
    private val removeContactIds = LinkedHashSet<String>()

    private lateinit var nameInputLayout: TextInputLayout
    private lateinit var nameAutoCompleteText: AppCompatAutoCompleteTextView
    private lateinit var addedContactsList: RecyclerView
    private lateinit var progressBar: ProgressBar
    /**
     * Null until the dialog is shown, so updateDoneButton does nothing before then.
     */
    internal var doneButton: View? = null

    private lateinit var addedContactsAdapter: AddedContactAdapter
    private lateinit var autocompleteAdapter: ContactsAutocompleteAdapter

    private var alreadySharedCount: Int = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment takes precedence over the host context, and the cast throws if the
        // chosen one does not implement Listener.
        listener = (parentFragment ?: context) as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recordingId = arguments!!.getLong(ARG_RECORDING_ID)

        syncTaskExecutor = SyncTaskExecutor.getInstance(requireContext().applicationContext as LiveBoardApplication)
        // The observer is bound to this fragment's lifecycle, and the load started on the next
        // line reports its progress and result through syncTaskObs.
        syncTaskExecutor.addObserver(this, syncTaskObs, 32)
        syncTaskExecutor.getRecordingSharedContacts(recordingId)

        addedContactsAdapter = AddedContactAdapter(requireContext())
        addedContactsAdapter.setListener(this)

        autocompleteAdapter = ContactsAutocompleteAdapter(requireContext(), null)

        // Retaining the instance keeps the pending sets, adapters and count across configuration
        // changes.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_share_recording_with_contacts, null)

        nameInputLayout = view.findViewById(R.id.nameInputLayout)
        nameAutoCompleteText = view.findViewById(R.id.nameAutoCompleteText)
        addedContactsList = view.findViewById(R.id.addedContactsList)
        progressBar = view.findViewById(R.id.progressBar)

        addedContactsList.layoutManager = LinearLayoutManager(context)
        addedContactsList.adapter = addedContactsAdapter

        nameAutoCompleteText.setAdapter(autocompleteAdapter)
        nameAutoCompleteText.addTextChangedListener(ClearErrorTextWatcher(nameInputLayout))

        nameAutoCompleteText.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val contact = autocompleteAdapter.getItem(position)
                addContact(contact)
            }

        // The positive button gets a null listener here and its real click handler in the show
        // listener, because the button exists only once shown; dismissal then happens only inside
        // onShareClick.
        return AlertDialog.Builder(context)
            .setTitle(R.string.recordings_share_with_others)
            .setView(view)
            .setPositiveButton(R.string.done, null)
            .setNegativeButton(R.string.cancel) { dialog, _ -> onCancel(dialog) }
            .create().apply {
                setOnShowListener {
                    doneButton = getButton(AlertDialog.BUTTON_POSITIVE)
                    updateDoneButton()
                    doneButton!!.setOnClickListener {
                        onShareClick()
                    }
                }
            }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCancel(dialog: DialogInterface) {
        AnalyticsUtils.logEvent("recording_share_with_contacts_cancel")
    }

    override fun onContactRemoved(contact: ContactEntity) {
        autocompleteAdapter.removeIgnoreItemEmail(contact.email)
        // A contact added in this session and then removed is simply dropped from the additions;
        // any other removed contact was already shared, so it is queued for removal.
        if (addContactIds.contains(contact.serverId)) {
            addContactIds.remove(contact.serverId)
        } else {
            removeContactIds.add(contact.serverId)
        }

        updateDoneButton()
    }

    override fun onEmailRemoved(email: String) {
    }

    private fun addContact(contact: ContactEntity) {
        autocompleteAdapter.addIgnoreItemEmail(contact.email)
        nameAutoCompleteText.setText("")
        val added = addedContactsAdapter.addContact(contact)
        // When the adapter reports that nothing was added, the pending sets and the button stay
        // unchanged.
        if (!added) return
        // Re-adding a contact queued for removal cancels that removal instead of recording an
        // addition.
        if (removeContactIds.contains(contact.serverId)) {
            removeContactIds.remove(contact.serverId)
        } else {
            addContactIds.add(contact.serverId)
        }
        updateDoneButton()
    }

    internal fun updateDoneButton() {
        doneButton?.apply {
            // Enabled only when at least one change is pending and the progress bar is hidden, so
            // Done stays off while shared contacts are loading.
            isEnabled = (addContactIds.isNotEmpty() || removeContactIds.isNotEmpty()) && progressBar.visibility == View.GONE
        }
    }

    internal fun onShareClick() {
        listener?.let { listener ->
            if (recordingId <= 0) {
                throw IllegalArgumentException("Recording Id should be > 0")
            }

            // Example: 3 already shared, 1 queued for removal and 2 for addition gives 3 - 1 + 2 =
            // 4.
            val totalSharedCount = alreadySharedCount - removeContactIds.size + addContactIds.size
            AnalyticsUtils.logEvent("recording_share_with_contacts_ok")

            listener.onReShareRecordingWithContacts(recordingId,
                addContactIds.toList(),
                removeContactIds.toList(), totalSharedCount)
            dismiss()
        }
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
        // Showing or hiding progress changes one input of the Done button's enabled state, so it
        // is re-evaluated.
        updateDoneButton()
    }

    private fun dismissProgress() {
        progressBar.visibility = View.GONE
        updateDoneButton()
    }

    private lateinit var syncTaskExecutor: SyncTaskExecutor
    private val syncTaskObs = Observer<SyncTaskExecutor.Task> { task ->
        when(task.task) {
            // result: 0 = started, 1 = finished with data, 2 = failed
            29 -> when(task.result) {
                0 -> showProgress()
                1 -> {
                    dismissProgress()
                    val contacts = task.data as List<ContactEntity>
                    contacts.forEach {
                        if (it.email != null) autocompleteAdapter.addIgnoreItemEmail(it.email)
                        // A loaded contact is already shared, so any pending addition of it is
                        // dropped.
                        if (addContactIds.contains(it.serverId)) {
                            addContactIds.remove(it.serverId)
                        }
                    }
                    // The count is the size of the loaded list and becomes the base for
                    // totalSharedCount in onShareClick.
                    alreadySharedCount = contacts.size
                    addedContactsAdapter.addContacts(contacts)
                }
                2 -> {
                    dismissProgress()
                    // A toast appears only when the failed task carries a message resource.
                    task.errorMsgRes?.apply {
                        Toast.makeText(requireContext(), this, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
