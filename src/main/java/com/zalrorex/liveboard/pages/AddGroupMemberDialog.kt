/*
 * Collects email addresses for new group members in an alert dialog and hands them to a host
 * listener. An address is added either by picking a suggestion in the autocomplete field, which
 * adds it as a contact, or by typing one and pressing done or Add, which validates it and adds it
 * as a raw email. Picked emails and the signed-in account's email go on the autocomplete adapter's
 * ignore list, and onEmailRemoved takes an email off it again. On Add the listener receives
 * contact emails followed by raw emails, and then the dialog closes.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.AddedContactAdapter
import com.zalrorex.liveboard.adapter.ContactsAutocompleteAdapter
import com.zalrorex.liveboard.persistence.AccountPreferences
import com.zalrorex.liveboard.persistence.entity.ContactEntity
import com.zalrorex.liveboard.text.ClearErrorTextWatcher
import com.zalrorex.liveboard.util.AnalyticsUtils

class AddGroupMemberDialog: DialogFragment(), AddedContactAdapter.Listener {

    /**
     * Set in onAttach and cleared in onDetach; onAddClick does nothing while it is null.
     */
    private var listener: Listener? = null

    private var groupId: String? = null

    private lateinit var emailEditText: AppCompatAutoCompleteTextView

    private lateinit var emailInputLayout: TextInputLayout

    private lateinit var autocompleteAdapter: ContactsAutocompleteAdapter

    private lateinit var addedContactsAdapter: AddedContactAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment wins over the activity, and whichever is used must implement
        // Listener or the cast throws ClassCastException.
        listener = if (parentFragment != null) parentFragment as Listener else context as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            // Stays null when no arguments are set and is passed to the autocomplete adapter as
            // is.
            groupId = arguments!!.getString(ARG_GROUP_ID)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        val inflater = LayoutInflater.from(context)
        // No parent is given because the view is handed to the AlertDialog builder instead of
        // being attached here.
        val root = inflater.inflate(R.layout.dialog_add_group_member, null /* root */)

        emailInputLayout = root.findViewById(R.id.emailInputLayout)

        emailEditText = root.findViewById(R.id.emailAutoCompleteText)

        val addedListView = root.findViewById<RecyclerView>(R.id.addedContactsList)
        addedListView.layoutManager = LinearLayoutManager(context)
        addedContactsAdapter = AddedContactAdapter(context)
        addedContactsAdapter.setListener(this)
        addedListView.adapter = addedContactsAdapter

        autocompleteAdapter = ContactsAutocompleteAdapter(context, groupId)

        // Each step of this chain may be null, in which case nothing is added to the ignore list.
        AccountPreferences.current(context)?.email?.get(context)?.let {
            autocompleteAdapter.addIgnoreItemEmail(it)
        }

        emailEditText.setAdapter(autocompleteAdapter)
        emailEditText.addTextChangedListener(ClearErrorTextWatcher(emailInputLayout))

        // A picked suggestion becomes a contact, the field is cleared, and its email is added to
        // the ignore list.
        emailEditText.setOnItemClickListener { _, _, position, _ ->
            val selected = autocompleteAdapter.getItem(position)
            addedContactsAdapter.addContact(selected)
            emailEditText.setText("")

            autocompleteAdapter.addIgnoreItemEmail(selected.email)
        }

        // Done on the keyboard validates and adds the typed email; other actions return false so
        // their default handling still runs.
        emailEditText.setOnEditorActionListener { _, actionId, _ ->
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                checkAndAddEmail()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // The positive button gets a null listener because AlertDialog dismisses after any click
        // set through the builder; the real handler is attached after show, so a failed check
        // keeps the dialog open.
        val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.add_group_member_dialog_title)
                .setView(root)
                .setPositiveButton(R.string.add_group_member_dialog_button_add, null)
                .setNegativeButton(R.string.cancel) { dialog, _ -> onCancel(dialog) }
                .create()

        // getButton returns null until the dialog is shown, which is why the click listener is set
        // here.
        dialog.setOnShowListener {
            val alertDialog = it as AlertDialog

            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onAddClick() }
        }

        return dialog
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    /**
     * Logs the cancel event; the negative button also routes here.
     */
    override fun onCancel(dialog: DialogInterface) {
        AnalyticsUtils.logEvent("member_add_cancel")
    }

    /**
     * Removing a picked contact leaves the ignore list unchanged.
     */
    override fun onContactRemoved(contact: ContactEntity) {
    }

    override fun onEmailRemoved(email: String) {
        autocompleteAdapter.removeIgnoreItemEmail(email)
    }

    /**
     * Text still in the field is validated and added first, and an invalid entry stops here with
     * the field error shown. An empty list then shows a no-email error. Example: one picked
     * contact and an empty field skip both checks and send one email to the listener.
     */
    internal fun onAddClick() {
        if (listener == null) {
            return
        }

        val enteredEmail = emailEditText.text
        if (!enteredEmail.isNullOrEmpty()) {
            if (!checkAndAddEmail()) {
                return
            }
        }

        if (addedContactsAdapter.itemCount == 0) {
            emailInputLayout.error = getString(R.string.add_group_member_dialog_error_no_email)
            return
        }

        AnalyticsUtils.logEvent("member_add_ok")

        listener!!.onAddContacts(extractEmails())

        dismiss()
    }

    /**
     * Contact emails come first, then typed emails; duplicates are kept.
     */
    private fun extractEmails(): List<String> {
        val emails = ArrayList<String>()

        addedContactsAdapter.contacts
                .forEach { emails.add(it.email) }

        addedContactsAdapter.emails
                .forEach { emails.add(it) }

        return emails
    }

    /**
     * Returns false and sets the field error when the text does not match Patterns.EMAIL_ADDRESS;
     * otherwise adds it as a raw email, clears the field and returns true.
     */
    private fun checkAndAddEmail(): Boolean {
        val email = emailEditText.text.toString()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInputLayout.error = getString(R.string.error_incorrect_email_address)
            return false
        }

        addedContactsAdapter.addEmail(email)

        emailEditText.setText("")

        return true
    }

    interface Listener {
        fun onAddContacts(emails: List<String>)
    }

    companion object {

        private val ARG_GROUP_ID = "arg.group_id"

        /**
         * groupId may be null; it is stored under ARG_GROUP_ID and read back in onCreate.
         */
        fun newInstance(groupId: String?): AddGroupMemberDialog {
            val args = Bundle()
            args.putString(ARG_GROUP_ID, groupId)

            val fragment = AddGroupMemberDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
