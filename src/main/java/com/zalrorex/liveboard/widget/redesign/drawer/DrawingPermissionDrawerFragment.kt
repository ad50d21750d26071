/*
 * Shows a drawer with two owner controls for the board: page navigation for the session, and
 * drawing permission for every participant other than the owner. When the view is created, each
 * button's title and icon are set once from the current values in the activity-scoped
 * BoardViewModel. A click works out the opposite state, logs it to analytics, sends it through
 * SessionTaskExecutor and closes the drawer. Changing drawing permission also depends on the
 * current account: it either applies the change or opens the upgrade dialog.
 */
package com.zalrorex.liveboard.widget.redesign.drawer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DrawerDrawingPermissionBinding
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.viewmodel.BoardViewModel

class DrawingPermissionDrawerFragment : BaseDrawer() {

    /**
     * Scoped to the activity, so this is the same BoardViewModel the board screen uses.
     */
    private val boardViewModel: BoardViewModel by activityViewModels()
    /**
     * Set in onCreateView. Every use goes through ?., so calls made before the view exists do
     * nothing.
     */
    private var binding: DrawerDrawingPermissionBinding? = null

    companion object{
        fun show(fragmentManager: FragmentManager){
            val tag = DrawingPermissionDrawerFragment::class.simpleName
            DrawingPermissionDrawerFragment().show(fragmentManager, tag)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DrawerDrawingPermissionBinding.inflate(inflater,container,false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The labels are read only once and are not observed, so they can be out of date if the
        // state changes while the drawer is open.
        binding?.updateDrawingPermissionState()
        binding?.updatePageNavigationState()
        initClickListeners()
    }

    fun DrawerDrawingPermissionBinding.updateDrawingPermissionState(){
        val ownerId = boardViewModel.board.ownerId
        // The owner is filtered out so that the owner's own drawing flag never counts. If
        // participantsLiveData has no value, the result is null.
        val participantsWithoutOwner = boardViewModel.participantsLiveData.value?.filterTo(
            ArrayList()
        ) { it.id != ownerId }

        // For example, with participants A (off) and B (on), the result is true and the button
        // offers "disable for all". A null list counts as false, so the button offers "enable".
        val hasDrawingPermissionEnabled = participantsWithoutOwner?.any { it.isDrawingEnabled }

        val permissionIcon = if(hasDrawingPermissionEnabled == true){
            R.drawable.ic_edit_outline_disabled
        }else{
            R.drawable.ic_edit_outline
        }

        val actionPermissionText = if(hasDrawingPermissionEnabled == true){
            R.string.invite_dialog_disable_drawing_for_all
        }else{
            R.string.invite_dialog_enable_drawing_for_all
        }
        actionEnableAllDrawing.setTitle(actionPermissionText)
        actionEnableAllDrawing.setStartIcon(permissionIcon)
    }

    fun DrawerDrawingPermissionBinding.updatePageNavigationState(){
        // A null LiveData value counts as disabled.
        val isPageNavigationEnabled = boardViewModel.isPageNavigationEnabled.value == true
        val startIcon = if(isPageNavigationEnabled){
            R.drawable.ic_disable_navigate_pages
        }else{
            R.drawable.ic_enable_navigate_pages
        }

        val text = if(isPageNavigationEnabled){
            R.string.board_menu_disable_change_pages
        }else{
            R.string.board_menu_enable_change_pages
        }
        pageNavigationButton.setTitle(text)
        pageNavigationButton.setStartIcon(startIcon)
    }

    /**
     * The function returns the binding, or null if there is none, but no caller uses that value.
     */
    private fun initClickListeners() = binding?.apply {
        pageNavigationButton.setOnClickListener {
            val isPageNavigationEnabled = boardViewModel.isPageNavigationEnabled.value == true
            val newState = !isPageNavigationEnabled
            // A click from someone who is not the owner does nothing, and the drawer stays open.
            if (boardViewModel.isOwner()) {
                LogUtils.log(this, "onPageNavigationStateChange change state to = $newState")
                // The analytics event depends on the state before the click: enabling is logged
                // when navigation was off.
                if (!isPageNavigationEnabled) {
                    MixpanelBoardTrack.logEnablePageNavigation("invite")
                } else {
                    MixpanelBoardTrack.logDisablePageNavigation("invite")
                }
                // If the fragment has no activity, the change is not sent and the drawer is not
                // dismissed.
                activity?.application?.let {
                    SessionTaskExecutor.getInstance(it).setNavigationEnabled(newState)
                    dismiss()
                }
            }
        }

        actionEnableAllDrawing.setOnClickListener {
            LogUtils.log(this, "actionEnableAllDrawing")
            // The state is worked out again at click time, so the action matches the current
            // participants rather than the label shown when the drawer opened.
            val participantsWithoutOwner = boardViewModel.participantsLiveData.value
                ?.filterTo(ArrayList()) { it.id != boardViewModel.board.ownerId }

            val hasDrawingPermissionEnabled = participantsWithoutOwner?.any { it.isDrawingEnabled }
            if(hasDrawingPermissionEnabled == true){
                MixpanelBoardTrack.logDisableDrawingPermissionAll()
                onSetAllParticipantsDrawingEnabled(false)
            }else{
                MixpanelBoardTrack.logEnableDrawingPermissionAll()
                onSetAllParticipantsDrawingEnabled(true)
            }
            // The drawer closes even when no change was made, for example when the account can
            // neither change access nor upgrade.
            dismiss()
        }
    }

    private fun onSetAllParticipantsDrawingEnabled(enabled: Boolean) {
        activity?.let { activity ->
            AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.let { account ->
                if(account.canChangeDrawingAccess) {
                    SessionTaskExecutor.getInstance(activity.application).setDrawingEnabled(enabled)
                } else if(account.isSubscriptionUpgradable) {
                    navigateToUpgradeDialog()
                }
            }
        }
    }

    private fun navigateToUpgradeDialog()
    {
        // The upgrade dialog opens in the board's fragment container, with the drawing-access
        // source.
        navigate(
            R.id.board_fragment_container,
            UpgradeDialog.newInstance(
                SubscriptionDialog.Source.CONTROL_DRAWING_ACCESS,
            )
        )
    }
}
