/*
 * Shows a rename dialog for a board or a recording and passes the new name back to a host that
 * implements Listener. The factory stores the id, current name, request code and item type in
 * arguments, and onCreate reads them back. onCreateDialog builds the text field and AlertDialog,
 * then wires input checks once the dialog is shown. Typed text is saved in onSaveInstanceState and
 * restored on re-creation, and cancelling only logs an analytics event.
 */
package com.zalrorex.liveboard.pages

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.text.SimpleTextWatcher
import com.zalrorex.liveboard.util.AnalyticsUtils
import android.text.TextUtils

class RenameItemDialog : DialogFragment() {

    private var id: Long = 0
    private var name: String? = null
    private var requestCode: Int = 0
    private var item = Item.BOARD

    private var listener: Listener? = null
    private var nameEditor: EditText? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment wins over the hosting context; if the chosen one does not implement
        // Listener, the cast throws ClassCastException.
        listener = (parentFragment ?: context) as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        id = args.getLong(ARG_ID)
        name = args.getString(ARG_NAME)
        // The cast never sees null here because every factory path stores an item type.
        item = args.getSerializable(ARG_ITEM_TYPE) as Item
        requestCode = args.getInt(ARG_REQUEST_CODE)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView: View =
                requireActivity().layoutInflater.inflate(R.layout.dialog_rename_dashboard_item, null)
        val editorLayout = dialogView as TextInputLayout
        val editor = editorLayout.editText!!
        nameEditor = editor

        val label: String
        val hint: String
        when (item) {
            Item.BOARD -> {
                hint = getString(R.string.rename_board_dialog_hint)
                label = getString(R.string.rename_board_dialog_title)
            }
            Item.RECORDING -> {
                hint = getString(R.string.rename_recording_dialog_hint)
                label = getString(R.string.rename_recording_dialog_title)
            }
        }
        editorLayout.hint = hint

        // Restored text takes priority, so a rotation keeps what the user typed instead of
        // resetting to the original name; with no state and a null name the field stays empty.
        when {
            savedInstanceState != null -> {
                editor.setText(savedInstanceState.getString(STATE_ENTERED_NAME))
            }
            name != null -> {
                editor.append(name)
            }
        }

        val dialog = AlertDialog.Builder(context!!)

        dialog.apply {
            setTitle(label)
            setView(dialogView)
            // Cancel is routed to onCancel by hand so the negative button logs the same event as
            // dismissing by back or outside touch.
            setNegativeButton(R.string.cancel) { d, _ -> onCancel(d) }
            setPositiveButton(R.string.rename) { _, _ ->
                if (this@RenameItemDialog.name.equals(editor.text.toString())) {
                    return@setPositiveButton
                }
                when (item) {
                    Item.BOARD -> AnalyticsUtils.logEvent("board_rename_ok")
                    Item.RECORDING -> AnalyticsUtils.logEvent("recording_rename_ok")
                }
                // The name is sent exactly as typed, untrimmed, and requestCode lets the host tell
                // apart several dialogs it opened.
                listener?.onRenameDashboardItem(id, editor.text.toString(), requestCode)
            }
        }

        val alertDialog = dialog.create()
        val errMsg = getString(R.string.error_name_can_not_contain_symbols)

        // Button lookup and validation are set up here because an AlertDialog's buttons only exist
        // once it is shown.
        alertDialog.setOnShowListener {
            val posButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            editor.addTextChangedListener(object : SimpleTextWatcher() {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val text = s.toString()
                    // Names must not contain characters reserved in file names
                    if (text.matches(".*[/<>:\"\\\\|?*].*".toRegex())) {
                        editorLayout.error = errMsg
                        posButton.isEnabled = false
                    } else {
                        editorLayout.error = null
                        posButton.isEnabled = !TextUtils.isEmpty(text.trim { it <= ' ' })
                    }
                }
            })
            // The watcher fires only on later edits, so the button state for preloaded or restored
            // text is set once here; "Board 1" enables it, an empty field does not.
            posButton.isEnabled = !TextUtils.isEmpty(editor.text.toString().trim { it <= ' ' })

            editor.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // The keyboard's Go action acts like tapping Rename only while that button is
                    // enabled; returning false leaves other actions to default handling.
                    return if (actionId == EditorInfo.IME_ACTION_GO) {
                        if (posButton.isEnabled) {
                            posButton.callOnClick()
                            true
                        } else false
                    } else false
                }
            })
        }

        return alertDialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // nameEditor is set in onCreateDialog, so this relies on the dialog having been created
        // first.
        outState.putString(STATE_ENTERED_NAME, nameEditor!!.text.toString())
    }

    override fun onCancel(dialog: DialogInterface) {
        when (item) {
            Item.BOARD -> AnalyticsUtils.logEvent("board_rename_cancel")
            Item.RECORDING -> AnalyticsUtils.logEvent("recording_rename_cancel")
        }
    }

    enum class Item {
        BOARD,
        RECORDING
    }

    interface Listener {
        fun onRenameDashboardItem(id: Long, name: String, requestCode: Int)
    }

    companion object {
        private const val ARG_ID = "arg.item_id"
        private const val ARG_NAME = "arg.item_name"
        private const val ARG_REQUEST_CODE = "arg.request_code"
        private const val ARG_ITEM_TYPE = "arg.item_type"

        private const val STATE_ENTERED_NAME = "state.entered_name"

        /**
         * This overload fixes the request code at 0, while the next one fixes the item type to
         * BOARD; both go through the private builder.
         */
        fun newInstance(id: Long, name: String?, itemType: Item): RenameItemDialog =
                newInstance(id, name, 0, itemType)

        fun newInstance(id: Long, name: String?, requestCode: Int): RenameItemDialog {
            return newInstance(id, name, requestCode, Item.BOARD)
        }

        private fun newInstance(id: Long, name: String?, requestCode: Int, itemType: Item): RenameItemDialog {
            return RenameItemDialog().apply {
                arguments = Bundle().also {
                    it.putLong(ARG_ID, id)
                    it.putString(ARG_NAME, name)
                    it.putInt(ARG_REQUEST_CODE, requestCode)
                    it.putSerializable(ARG_ITEM_TYPE, itemType)
                }
            }
        }
    }
}
