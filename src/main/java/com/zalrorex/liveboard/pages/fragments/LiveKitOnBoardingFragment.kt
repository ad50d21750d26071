/*
 * Shows a LiveKit onboarding tour as a dialog and routes its action button either to starting a
 * call or to an upgrade offer. The tour comes from the current account's cached data; when that is
 * missing, onCreate asks accountTaskExecutor to fetch it, and accountObs loads or closes the
 * screen once the fetch reports back. initTexts decides canStartCall, which onActionButtonClick
 * then uses to pick its branch. Analytics events log the tour version and a 1-based page number.
 */
package com.zalrorex.liveboard.pages.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.AccountUIConfigs
import com.zalrorex.liveboard.pages.base.BaseOnBoardingFragment
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.viewmodel.LiveKitOnBoardingViewModel

class LiveKitOnBoardingFragment : BaseOnBoardingFragment() {

    /**
     * Scoped to the host activity, so the completion signal reaches other screens sharing that
     * activity's view model.
     */
    private val viewModel by activityViewModels<LiveKitOnBoardingViewModel>()

    companion object {
        fun newInstance(): LiveKitOnBoardingFragment {
            return LiveKitOnBoardingFragment()
        }

        fun show(fragmentManager: FragmentManager) {
            newInstance().show(
                fragmentManager,
                LiveKitOnBoardingFragment::class.simpleName
            )
        }
    }

    /**
     * Stays false until initTexts runs, so the unlock branch is the default.
     */
    private var canStartCall = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        accountTaskExecutor.addObserver(this, accountObs)
        featureTour = accountsPreferences.getCurrentAccount()?.liveKitTour
        if (featureTour == null) {
            // The fetch result arrives through accountObs, which is registered just above so the
            // reply is not missed.
            accountTaskExecutor.fetchFeatureTour()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Skipped on recreation so a restored dialog does not mark the tour again; when the tour
        // is still null here, accountObs marks it after the fetch.
        if (savedInstanceState == null) {
            featureTour?.let(accountTaskExecutor::setFeatureTourSeen)
        }
        initTexts()
    }

    private fun initTexts() = binding?.apply {
        // A null result from canStartCall means calls are allowed; any non-null value selects the
        // unlock wording.
        canStartCall = AccountUIConfigs.canStartCall() == null
        val buttonTextResId = if (canStartCall) {
            R.string.livekit_on_boarding_import_button
        } else {
            R.string.livekit_on_boarding_ulock_button
        }
        actionButton.setText(buttonTextResId)
        if (resources.getBoolean(R.bool.isTablet)) {
            dialogTitle?.setText(R.string.livekit_on_boarding_title)
        }
    }

    override fun onCancel() {
        featureTour?.let { tour ->
            MixpanelService.logEvent("LiveKit Onboarding Skipped") {
                addParam("Version", tour.version)
                // currentPageIndex is 0-based, so skipping on the first page logs 1.
                addParam("Page", currentPageIndex + 1)
            }
        }
    }

    override fun onActionButtonClick() {
        exit()
        if (canStartCall) {
            MixpanelService.logEvent("Invite Students from LiveKit Onboarding")
            viewModel.onLiveKitOnBoardingCompleted()
        } else {
            featureTour?.let { tour ->
                MixpanelService.logEvent("LiveKit Onboarding Unlock Clicked") {
                    addParam("Version", tour.version)
                    addParam("Page", currentPageIndex + 1)
                }
            }
            navigate(
                R.id.board_fragment_container,
                UpgradeDialog.newInstance(SubscriptionDialog.Source.START_CALL),
            )
        }
    }

    override fun sendCompletedEvent() {
        accountsPreferences.getCurrentAccount()?.let { account ->
            MixpanelService.logEvent("LiveKit Onboarding Completed") {
                // Logs -1 when no tour was ever loaded.
                addParam("Version", featureTour?.version ?: -1)
                addParam("Plan Id", account.planId)
            }
        }
    }

    // Handles the result of the feature tour fetch: result 1 loads the tour, results 2 and 4 close the screen
    private val accountObs = Observer<AccountTaskExecutor.Task> { task ->
        when (task.task) {
            // Other task numbers, and results other than 1, 2 and 4, leave the screen unchanged.
            23 -> when (task.result) {
                1 -> {
                    // The tour is re-read from preferences rather than from the task, and a
                    // still-missing tour closes the dialog.
                    val tour = accountsPreferences.getCurrentAccount()?.liveKitTour
                    if (tour != null) {
                        featureTour = tour
                        reloadStepsList(tour.steps)
                        accountTaskExecutor.setFeatureTourSeen(tour)
                    } else {
                        exit()
                    }
                }

                2,
                4 -> exit()
            }
        }
    }

}
