/*
 * Shows a styled two-button prompt whose texts and primary action depend on an Item value. The
 * prompt either confirms stopping the current session or, when no groups exist for moving boards
 * or recordings, offers to create one. newInstance stores the Item in the arguments, and onCreate
 * copies it into the item field, which drives the primary button's action. initUiData reads the
 * arguments again to set the texts. onCreateView styles the window and root background, onStart
 * sizes the window, and onViewCreated fills in the texts and wires the buttons. The tertiary
 * button only dismisses; the primary button runs its action and then dismisses.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogTextBinding
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setViewBackground
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.widget.redesign.drawer.CreateGroupDrawerFragment

class TextDialog : DialogFragment() {

    companion object {

        private const val ARG_ITEM_TYPE = "arg.item_type"

        fun newInstance(itemType: Item) = TextDialog().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_ITEM_TYPE, itemType)
            }
        }
    }

    enum class Item {
        STOP_SESSION,
        EMPTY_GROUPS_FOR_BOARDS,
        EMPTY_GROUPS_FOR_RECORDINGS
    }

    /**
     * This default is replaced in onCreate by the value from the arguments. It is read by the
     * primary button's click handler.
     */
    private var item = Item.STOP_SESSION
    private var binding: DialogTextBinding? = null

    override fun onStart() {
        super.onStart()
        val context = context ?: return
        // Runs in onStart, once the dialog window exists. The width comes from the DIALOG_width
        // dimension and the height wraps the content.
        dialog?.window?.setLayout(getDimenValue(context, R.dimen.DIALOG_width), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // The cast throws if the fragment was not created through newInstance, because the key is
        // then absent.
        item = args.getSerializable(ARG_ITEM_TYPE) as Item
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Holds a theme attribute id, not a wrapper. It is passed as the first attribute to both
        // background helpers below.
        val contextThemeWrapper = R.attr.colorBG2

        binding = DialogTextBinding.inflate(inflater, container, false)

        // Runs only when a dialog exists, as it does when the fragment is shown as a dialog. When
        // the fragment is used as a plain fragment, this window styling is skipped.
        dialog?.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // requestFeature has to run before the window's content is set, which is why it is
            // done here during view creation.
            it.requestFeature(Window.FEATURE_NO_TITLE)

            setViewBackground(binding!!.root, contextThemeWrapper, R.attr.colorBG5, R.dimen.thin_stroke_width)
            setBackgroundByAttr(binding!!.root, contextThemeWrapper, R.dimen.DIALOG_corner_radius)
        }

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initUiData()
        initListeners()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initUiData() = binding!!.apply {
        val args = requireArguments()
        // Reads the arguments again instead of using the item field; both hold the value from
        // newInstance. A value matching none of the branches leaves the layout's own texts.
        val item = args.getSerializable(ARG_ITEM_TYPE)

        if (item == Item.STOP_SESSION) {
            title.text = resources.getString(R.string.stop_session_title)
            description.text = resources.getString(R.string.stop_session_message)
            primaryButton.text = resources.getString(R.string.stop)
            tertiaryButton.text = resources.getString(R.string.cancel)
        } else if (item == Item.EMPTY_GROUPS_FOR_BOARDS) {
            title.text = resources.getString(R.string.empty_group_msg)
            description.text = resources.getString(R.string.empty_group_description)
            primaryButton.text = resources.getString(R.string.create)
            tertiaryButton.text = resources.getString(R.string.not_now)
        } else if (item == Item.EMPTY_GROUPS_FOR_RECORDINGS) {
            title.text = resources.getString(R.string.empty_group_msg)
            description.text = resources.getString(R.string.msg_no_group_to_move_recording)
            primaryButton.text = resources.getString(R.string.create)
            tertiaryButton.text = resources.getString(R.string.not_now)
        }
    }

    private fun initListeners() = binding!!.apply {
        // With no current account, the function returns before any click listener is attached, so
        // neither button reacts.
        val account = AccountPreferencesFactory.accountsPreferences
                .getCurrentAccount() ?: return@apply

        tertiaryButton.setOnClickListener {
            dismiss()
        }

        primaryButton.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            when (item) {
                Item.STOP_SESSION -> {
                    LogUtils.log("Trying to stop session", TextDialog::class)
                    SessionTaskExecutor.getInstance(activity.application).stopSession(-1, null)
                }
                Item.EMPTY_GROUPS_FOR_BOARDS -> {
                    LogUtils.log("Trying to move board to groups", TextDialog::class)
                    // Accounts that can create groups get the create-group dialog. Other accounts
                    // are taken to the upgrade page with CREATE_GROUP as the source.
                    if (account.canCreateGroup) {
                        CreateGroupDrawerFragment.showCreateGroupDialog(parentFragmentManager)
                    } else {
                        navigate(R.id.main_fragment_container, UpgradeDialog.newInstance(SubscriptionDialog.Source.CREATE_GROUP))
                    }
                }
                Item.EMPTY_GROUPS_FOR_RECORDINGS -> {
                    LogUtils.log("Trying to move recording to groups", TextDialog::class)
                    if (account.canCreateGroup) {
                        CreateGroupDrawerFragment.showCreateGroupDialog(parentFragmentManager)
                    } else {
                        navigate(R.id.main_fragment_container, UpgradeDialog.newInstance(SubscriptionDialog.Source.CREATE_GROUP))
                    }
                }
            }
            // Reached after every branch, but not when the activity is null, because the handler
            // returns early in that case.
            dismiss()
        }
    }
}
