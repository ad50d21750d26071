/*
 * Asks the user for a new name for a board or a recording and reports it to a Listener.
 * newInstance packs the id, current name, request code and item kind into the arguments bundle,
 * and onCreate unpacks them. onCreateDialog builds an AlertDialog around a TextInputLayout whose
 * text is checked on every edit. The rename button notifies the listener only when the text
 * differs from the original name; rename and cancel each log an analytics event for the item kind.
 * Entered text survives recreation through onSaveInstanceState.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.AnalyticsUtils

@StabilityInferred(parameters = 0)
class RenameItemDialog : DialogFragment() {

    private var listener: Listener? = null

    private var requestCode = 0

    private var id: Long = 0

    private var name: String? = null

    private var item: Item = Item.BOARD

    private var nameEditor: EditText? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is the parent fragment when there is one, otherwise the activity context;
        // whichever it is must implement Listener, or the cast throws ClassCastException.
        listener = if (parentFragment != null) {
            parentFragment as Listener
        } else {
            context as Listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        id = arguments.getLong(ARG_ID)
        name = arguments.getString(ARG_NAME)
        // The cast to a non-null Item throws if the key is absent, so the arguments have to come
        // from newInstance.
        item = arguments.getSerializable(ARG_ITEM_TYPE) as Item
        requestCode = arguments.getInt(ARG_REQUEST_CODE)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_rename_dashboard_item, null)
        val inputLayout = view as TextInputLayout
        val nameEditor = inputLayout.editText!!
        this.nameEditor = nameEditor

        val messageId: String
        // The hint and title are chosen together for each item kind; every branch assigns
        // messageId, which Kotlin requires before the val is read.
        val titleId: String = when (item) {
            Item.BOARD -> {
                messageId = getString(R.string.rename_board_dialog_hint)
                getString(R.string.rename_board_dialog_title)
            }
            Item.RECORDING -> {
                messageId = getString(R.string.rename_recording_dialog_hint)
                getString(R.string.rename_recording_dialog_title)
            }
        }

        view.setHint(messageId)
        // After recreation the saved text replaces the original name, so unsaved edits are kept.
        if (savedInstanceState != null) {
            nameEditor.setText(savedInstanceState.getString(STATE_ENTERED_NAME))
        } else {
            if (name != null) {
                nameEditor.append(name!!)
            }
        }

        val dialog = AlertDialog.Builder(context!!)
            .setTitle(titleId)
            .setView(view)
            .setNegativeButton(R.string.cancel) { dialogInterface, _ -> onCancel(dialogInterface) }
            .setPositiveButton(R.string.rename) { _, _ ->
                if (name != nameEditor.text.toString()) {
                    // Reaching this point means the name changed: with original "Demo", submitting
                    // "Demo" sends nothing, while "Demo 2" logs the event and notifies the
                    // listener.
                    when (item) {
                        Item.BOARD -> {
                            AnalyticsUtils.logEvent("board_rename_ok")
                        }
                        Item.RECORDING -> {
                            AnalyticsUtils.logEvent("recording_rename_ok")
                        }
                    }
                    listener?.onRenameDashboardItem(
                        id,
                        nameEditor.text.toString(),
                        requestCode
                    )
                }
            }
            .create()

        val error = getString(R.string.error_name_can_not_contain_symbols)
        // The positive button can only be fetched once the dialog is shown, so validation is wired
        // up in the show listener.
        dialog.setOnShowListener {

            val okayButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            nameEditor.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(
                    inputText: Editable?) {

                    val str = inputText.toString()

                    // Matches any text containing one of / < > : " \ | ? *. For example, "a/b"
                    // shows the error and disables the button, while "   " clears the error but
                    // stays disabled because it is blank.
                    val symbols = Regex(".*[/<>:\"\\\\|?*].*")

                    if (str.matches(symbols)) {
                        inputLayout.error = error
                        okayButton.isEnabled = false
                    } else {
                        inputLayout.error = null
                        okayButton.isEnabled = str.isNotBlank()
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int
                                               , count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int
                                               , before: Int, count: Int) = Unit
            })
            // Until an edit fires the watcher, the button's enabled state depends only on whether
            // the current text is blank.
            okayButton.isEnabled = nameEditor.text!!.isNotBlank()
            nameEditor.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_GO && okayButton.isEnabled) {
                    okayButton.callOnClick()
                    true
                } else {
                    false
                }
            }
        }
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the current text so onCreateDialog can restore it after recreation.
        outState.putString(STATE_ENTERED_NAME, nameEditor!!.text.toString())
    }

    /**
     * Runs when the dialog is canceled and also from the negative button's handler; it only logs
     * the cancel event.
     */
    override fun onCancel(dialog: DialogInterface) {
        when (item) {
            Item.BOARD -> {
                AnalyticsUtils.logEvent("board_rename_cancel")
            }
            Item.RECORDING -> {
                AnalyticsUtils.logEvent("recording_rename_cancel")
            }
        }
    }

    /**
     * Callback receiving the item id, the new name and the request code passed to newInstance.
     */
    interface Listener {
        fun onRenameDashboardItem(
            id: Long,
            name: String,
            requestCode: Int
        )
    }

    enum class Item {
        BOARD,
        RECORDING,
    }

    companion object {
        private const val ARG_REQUEST_CODE = "arg.request_code"
        private const val ARG_ID = "arg.item_id"
        private const val ARG_NAME = "arg.item_name"
        private const val ARG_ITEM_TYPE = "arg.item_type"
        private const val STATE_ENTERED_NAME = "state.entered_name"

        fun newInstance(id: Long, name: String?, itemType: Item): RenameItemDialog {
            // Callers that pass an item kind get request code 0.
            return newInstance(id, name, 0, itemType)
        }

        fun newInstance(id: Long, name: String?, requestCode: Int): RenameItemDialog {
            // Callers that pass a request code always rename a board.
            return newInstance(id, name, requestCode, Item.BOARD)
        }

        private fun newInstance(
            id: Long,
            name: String?,
            requestCode: Int,
            type: Item
        ): RenameItemDialog {
            val rename = RenameItemDialog()
            val arguments = Bundle()
            arguments.putLong(ARG_ID, id)
            arguments.putString(ARG_NAME, name)
            arguments.putInt(ARG_REQUEST_CODE, requestCode)
            // The item kind is stored as a Serializable so onCreate can read it back with
            // getSerializable.
            arguments.putSerializable(ARG_ITEM_TYPE, type)
            rename.arguments = arguments
            return rename
        }
    }
}
