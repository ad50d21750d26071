/*
 * Shows the product tour balloon for the current board step, anchored under a toolbar button, and
 * wires up its two action buttons. It checks the tour flag on the account, then branches on the
 * step type and on whether the device is a tablet. Click handling is passed to BalloonUtil's
 * extension functions. The CALL step's primary action sets the flag on the account, so a later
 * call with that account returns at the first check.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.core.view.ViewCompat
import androidx.core.view.doOnLayout
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.persistence.sharedPreferences.Account
import com.zalrorex.liveboard.util.BalloonUtil
import com.zalrorex.liveboard.util.BalloonUtil.onPrimaryActionClick
import com.zalrorex.liveboard.util.BalloonUtil.onSecondaryActionClick
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.skydoves.balloon.showAlignBottom

/**
 * As an extension on BoardFragment, it can use the fragment's isTablet, viewModel and
 * onInviteButtonClick directly. Any step other than the three handled below does nothing.
 */
internal suspend fun BoardFragment.handleBalloonStep(
    account: Account,
    binding: FragmentBoardBinding,
    type: BoardViewModel.StepType
) {
    // Product tour balloons are shown only until the tour has been completed
    if (account.isPassedProductTour) {
        return
    }
    when(type) {
        BoardViewModel.StepType.ADD_PEOPLE -> {
            // On phones the balloon is anchored under the toolbar's invite button, and tablets get
            // no balloon. Inside apply, this refers to the balloon, so the fragment is passed as
            // this@handleBalloonStep.
            if(!isTablet) {
                BalloonUtil.getBalloon(binding.root.context, BalloonUtil.StepType.ADD_STUDENTS)
                    .apply {
                        binding.toolbar?.inviteButton?.showAlignBottom(this)
                        this.onPrimaryActionClick(BalloonUtil.StepType.ADD_STUDENTS, AddPeoplePrimaryAction(this@handleBalloonStep))
                        this.onSecondaryActionClick(BalloonUtil.StepType.ADD_STUDENTS, AddPeopleSecondaryAction(this@handleBalloonStep))
                    }
            }
        }
        BoardViewModel.StepType.INVITE -> {
            // Only tablets act on this step, by running the same handler as tapping the invite
            // button.
            if(isTablet) {
                onInviteButtonClick()
            }
        }
        BoardViewModel.StepType.CALL -> {
            if(!isTablet) {
                // If the toolbar or its start call button is null, nothing is shown.
                binding.toolbar?.startCallButton?.let { startCallButton ->
                    if (!ViewCompat.isLaidOut(startCallButton) || startCallButton.isLayoutRequested) {
                        // Anchoring needs the button's measured position. If it has not been laid
                        // out yet, showing waits for its next layout; otherwise the else branch
                        // shows it at once with the same handlers.
                        startCallButton.doOnLayout {
                            BalloonUtil.getBalloon(binding.root.context, BalloonUtil.StepType.CALL).apply {
                                binding.toolbar.startCallButton.showAlignBottom(this)
                                this.onPrimaryActionClick(BalloonUtil.StepType.CALL) {
                                    // The primary action ends the tour: it sets the flag, marks
                                    // the step passed and refreshes the trial suggestion
                                    // condition.
                                    account.isPassedProductTour = true
                                    viewModel.makeCurrentStepPassed()
                                    viewModel.updateConditionToShowTrialSuggestion()
                                }
                                // The secondary action leaves the tour unfinished but still
                                // refreshes the trial suggestion condition.
                                this.onSecondaryActionClick(BalloonUtil.StepType.CALL) {
                                    viewModel.updateConditionToShowTrialSuggestion()
                                }
                            }
                        }
                    } else {
                        BalloonUtil.getBalloon(binding.root.context, BalloonUtil.StepType.CALL).apply {
                            binding.toolbar.startCallButton.showAlignBottom(this)
                            this.onPrimaryActionClick(BalloonUtil.StepType.CALL) {
                                account.isPassedProductTour = true
                                viewModel.makeCurrentStepPassed()
                                viewModel.updateConditionToShowTrialSuggestion()
                            }
                            this.onSecondaryActionClick(BalloonUtil.StepType.CALL) {
                                viewModel.updateConditionToShowTrialSuggestion()
                            }
                        }
                    }
                }

            }
        }
        else ->{}
    }

}
