/*
 * Shows a dialog where the user picks chat and drawing-on-join settings for one board, then shares
 * that board with those settings. The board id arrives through the arguments bundle that
 * newInstance builds, and onCreate reads it and registers accountObs with AccountTaskExecutor.
 * When the current account may not change drawing access, the edit-switch listener undoes the
 * toggle and requests an account sync tagged with this class, 5 and the wanted state. The observer
 * then applies that state if the refreshed account now allows it, or opens the upgrade dialog if
 * the subscription is upgradable. The share button builds BoardOptions from both switches, calls
 * shareSession and dismisses.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.app.Application
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogShareBoardBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.AccountUIConfigs
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.VisibilityState
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory

/**
 * The dialog to let users customize the settings before sharing the board
 */
class ShareBoardDialog : DialogFragment() {

    companion object {

        /**
         * Key that must match between newInstance, which writes it, and onCreate, which reads it.
         */
        private const val ARG_BOARD_ID = "arg.board_id"

        /**
         * Passing the id in arguments rather than a constructor lets the fragment manager restore
         * it when the dialog is recreated.
         */
        fun newInstance(boardId: Long): ShareBoardDialog {
            return ShareBoardDialog().also {
                val args = Bundle().apply {
                    putLong(ARG_BOARD_ID, boardId)
                }
                it.arguments = args
            }
        }
    }

    private var boardId: Long = 0

    private lateinit var accountTaskExecutor: AccountTaskExecutor

    private var binding: DialogShareBoardBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireArguments().also {
            boardId = it.getLong(ARG_BOARD_ID)
        }
        val app = requireActivity().application
        accountTaskExecutor = AccountTaskExecutor.getInstance(app)
        // accountObs is declared further down, but property initializers run at construction, so
        // it is already set by the time onCreate runs.
        accountTaskExecutor.addObserver(this, accountObs)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Alias so the click lambda can reach this fragment's binding and dismiss.
        val dialog = this;
        val inflater = LayoutInflater.from(requireContext())
        val binding = DialogShareBoardBinding.inflate(inflater, null, false)
        // Stored so updatePremiumIcon and accountObs can reach the views later.
        this.binding = binding

        binding.editSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
            // A null account skips the check, so the toggle stands.
            if (account != null && !account.canChangeDrawingAccess) {
                /**
                 * User doesn't have permission to change this,
                 * need to handle change for this switch
                 */
                accountTaskExecutor.syncAccountData(
                    AccountTaskExecutor.CallerData(
                        ShareBoardDialog::class, 5, isChecked
                    )
                )
                // Puts the switch back, so its visible state only changes once accountObs applies
                // the returned value.
                binding.editSwitch.isChecked = !isChecked;
            }
        }
        binding.shareButton.findViewById<Button>(R.id.shareButton).setOnClickListener {
            // Sharing silently does nothing if the fragment is detached or the binding has been
            // cleared.
            context?.also { ctx ->
                dialog.binding?.also { binding ->
                    val options = BoardOptions(
                        chatEnabled = binding.chatSwitch.isChecked,
                        drawingEnabledOnJoin = binding.editSwitch.isChecked
                    )
                    SessionTaskExecutor.getInstance(ctx.applicationContext as Application)
                        .shareSession(boardId, options)
                    // Dismisses right after the call without waiting for any share result.
                    dialog.dismiss()
                }
            }
        }
        // Must run after binding is assigned, because updatePremiumIcon reads it and skips when it
        // is null.
        updatePremiumIcon()
        return AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // accountObs and updatePremiumIcon use safe calls on binding, so they skip their view
        // updates after this.
        binding = null
    }

    private val accountObs = Observer<AccountTaskExecutor.Task> {
        // Every other task or result is ignored.
        if (it.task == 12 && it.result == 1) {
            updatePremiumIcon()

            /**
             * Determining whether user can change the drawing access switch
             * otherwise can navigate to upgrade
             */
            it.callerData?.also { data ->
                if (data.isCaller(this, 5)) {
                    // The account is read again here, so the decision uses the data refreshed by
                    // the sync.
                    val user = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
                    user?.also { user ->
                        if (user.canChangeDrawingAccess) {
                            // The switch listener sent isChecked as the third CallerData value, so
                            // this restores the state the user asked for.
                            binding?.editSwitch?.isChecked = data.returnData as Boolean;
                        } else {
                            // If the subscription cannot be upgraded, nothing happens and the
                            // switch stays reverted.
                            if (user.isSubscriptionUpgradable) {
                                navigate(R.id.board_fragment_container, UpgradeDialog.newInstance(SubscriptionDialog.Source.CONTROL_DRAWING_ACCESS))
                            }
                        }
                    }
                }
            }
        }
    }

    private fun updatePremiumIcon() {
        context?.also { _ ->
            binding?.also { binding ->
                when (AccountUIConfigs.getControlDrawPermissionVisibilityState()) {
                    // GONE hides the drawing-access row; both VISIBLE states show it.
                    VisibilityState.GONE -> binding.drawingAccessLayout.visibility = View.GONE
                    VisibilityState.VISIBLE -> binding.drawingAccessLayout.visibility =
                        View.VISIBLE

                    VisibilityState.VISIBLE_WITH_TAG -> binding.drawingAccessLayout.visibility =
                        View.VISIBLE
                }
            }
        }
    }
}
