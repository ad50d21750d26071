/*
 * A DialogFragment that lets the user rename a board, recording or group and reports the new name
 * back. The companion builders pack the id, current name, request code and item type into
 * arguments, which onCreate unpacks into fields. onCreateView inflates the binding and styles the
 * window, and onViewCreated then fills in the text before wiring the buttons and the input
 * watcher. Confirming a changed name calls the Listener that onAttach takes from the parent
 * fragment or the host context, and confirm and cancel each log an event named after the item
 * type.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogInputBinding
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setViewBackground
import com.zalrorex.liveboard.util.showKeyboard

class InputDialog : DialogFragment() {
    companion object {
        private const val ARG_ITEM_TYPE = "arg.item_type"
        private const val ARG_ID = "arg.item_id"
        private const val ARG_NAME = "arg.item_name"
        private const val ARG_REQUEST_CODE = "arg.request_code"

        /**
         * Group ids stay strings and the request code is 0; for any other type the id must parse
         * as a Long, because the private builder calls toLong on it.
         */
        fun newInstance(id: String, name: String?, itemType: Item): InputDialog =
            newInstance(id, name, 0, itemType)

        /**
         * Always builds a BOARD dialog, with the Long id turned to text that the builder parses
         * back.
         */
        fun newInstance(id: Long, name: String?, requestCode: Int): InputDialog =
            newInstance(id.toString(), name, requestCode, Item.BOARD)

        fun newInstance(
            id: Long,
            name: String?,
            itemType: Item,
            requestCode: Int = 0
        ): InputDialog = newInstance(id.toString(), name, requestCode, itemType)

        private fun newInstance(
            id: String,
            name: String?,
            requestCode: Int,
            itemType: Item
        ): InputDialog =
            InputDialog()
                .apply {
                    arguments = Bundle().apply {
                        // The stored type of ARG_ID depends on the item type, and onCreate reads
                        // it with the matching getter, so this branch must stay in step with that
                        // read.
                        if (itemType != Item.GROUP) putLong(ARG_ID, id.toLong())
                        else putString(ARG_ID, id)
                        putString(ARG_NAME, name)
                        putInt(ARG_REQUEST_CODE, requestCode)
                        putSerializable(ARG_ITEM_TYPE, itemType)
                    }
                }

    }

    /**
     * Set in onCreateView; the !! uses in initUiData and initListeners depend on their running
     * after inflation.
     */
    private var binding: DialogInputBinding? = null

    private var name: String? = null
    /**
     * Kept as text for every type; for boards and recordings it is the decimal form of the stored
     * Long, e.g. 42L becomes "42".
     */
    private var id: String = ""
    private var requestCode: Int = 0
    private var item = Item.BOARD

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment wins over the host context, and whichever is chosen must implement
        // Listener or the cast throws.
        listener = (parentFragment ?: context) as Listener
    }

    override fun onStart() {
        super.onStart()
        context?.run {
            // The width comes from a dimension resource and the height wraps the content; the
            // window exists by onStart.
            dialog?.window?.setLayout(getDimenValue(R.dimen.DIALOG_width), WRAP_CONTENT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireArguments().apply {
            item = getSerializable(ARG_ITEM_TYPE) as Item
            // A missing Long id reads as 0 and becomes "0".
            id = if (item == Item.GROUP) getString(ARG_ID, "") else getLong(ARG_ID, 0).toString()
            name = getString(ARG_NAME)
            requestCode = getInt(ARG_REQUEST_CODE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogInputBinding.inflate(inflater, container, false)
        dialog?.run {
            window?.run {
                // The transparent window background lets the root's own rounded background show;
                // the no-title feature has to be requested before the dialog content is set.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                requestFeature(Window.FEATURE_NO_TITLE)
                binding!!.apply {
                    root.setViewBackground(R.attr.colorBG2, R.attr.colorBG5, R.dimen.thin_stroke_width)
                    root.setBackgroundByAttr(R.attr.colorBG2, R.dimen.DIALOG_corner_radius)
                }
            }
        }

        return binding!!.root
    }

    private fun initListeners() =
        binding!!.apply {
            tertiaryButton.setOnClickListener { dismiss() }
            primaryButton.setOnClickListener {
                // An unchanged name closes the dialog with no callback and no event; a null
                // original name never matches, so it always goes through.
                if (name == renameInput.getText()) {
                    dismiss()
                    return@setOnClickListener
                }

                when (item) {
                    Item.BOARD -> AnalyticsUtils.logEvent("board_rename_ok")
                    Item.RECORDING -> AnalyticsUtils.logEvent("recording_rename_ok")
                    Item.GROUP -> AnalyticsUtils.logEvent("group_rename_ok")
                }

                // The host gets back the same text id and request code it passed in, so it can
                // tell which item and which request the rename belongs to.
                listener?.onItemRenamed(id, renameInput.getText(), requestCode)
                dismiss()
            }

            renameInput.inputField?.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        charSequence: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        charSequence: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }

                    override fun afterTextChanged(editable: Editable?) {
                        val value = editable.toString()

                        // Any of / < > : " \ | ? * anywhere in the text shows the error and
                        // disables the button; the return skips the blank check, so the button
                        // stays disabled.
                        if (value.matches(".*[/<>:\"\\\\|?*].*".toRegex())) {
                            renameInput.setState(5)
                            renameInput.setAdditionalInfo(getString(R.string.error_name_can_not_contain_symbols))
                            primaryButton.setDisableState()
                            return
                        }

                        // A valid name clears any earlier error; the button is enabled only when
                        // the text has a non-whitespace character, so "  " stays disabled.
                        renameInput.setState(2)
                        renameInput.hideAdditionalInfo()
                        if (value.isBlank()) {
                            primaryButton.setDisableState()
                        } else {
                            primaryButton.setDefaultState()
                        }
                    }
                }
            )
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The text is set before the watcher is added, so filling in the current name does not run
        // the validation.
        initUiData()
        initListeners()
    }

    private fun initUiData() =
        binding!!.apply {
            val args = requireArguments()

            renameInput.hideEndIcon()
            name?.let(renameInput::setText)

            // Reads the type from the arguments again, shadowing the field; both hold the same
            // value.
            val item = args.getSerializable(ARG_ITEM_TYPE)
            if (item == Item.BOARD) {
                title.text = resources.getString(R.string.rename_board_dialog_title)
                renameInput.setHintText(resources.getString(R.string.rename_board_dialog_hint))
            } else if (item == Item.RECORDING) {
                title.text = resources.getString(R.string.rename_recording_dialog_title)
                renameInput.setHintText(resources.getString(R.string.rename_recording_dialog_hint))
            } else if (item == Item.GROUP) {
                title.text = resources.getString(R.string.groups_rename_group)
                renameInput.setHintText(resources.getString(R.string.create_group_dialog_hint))
            }

            primaryButton.text = resources.getString(R.string.rename)
            tertiaryButton.text = resources.getString(R.string.cancel)
            renameInput.showKeyboard(dialog?.window)
        }


    override fun onCancel(dialog: DialogInterface) {
        // Android calls this only when the dialog is cancelled, such as by back or an outside
        // touch; the buttons call dismiss(), which does not come here, so the cancel button logs
        // no event.
        when (item) {
            Item.BOARD -> AnalyticsUtils.logEvent("board_rename_cancel")
            Item.RECORDING -> AnalyticsUtils.logEvent("recording_rename_cancel")
            Item.GROUP -> AnalyticsUtils.logEvent("group_rename_cancel")
        }

    }

    /**
     * Must be implemented by the parent fragment, or the host context when there is none; onAttach
     * casts it without a check.
     */
    interface Listener {
        fun onItemRenamed(id: String, name: String, requestCode: Int)
    }

    enum class Item {
        BOARD, RECORDING, GROUP
    }
}
