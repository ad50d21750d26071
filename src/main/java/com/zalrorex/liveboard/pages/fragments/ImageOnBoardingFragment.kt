/*
 * Shows the image-editing onboarding dialog using the current account's edit-image tour. onCreate
 * registers an account observer and requests a fetch when no tour is cached. On task 23 the
 * observer loads the fetched steps and marks the tour seen, or exits. The action button exits and
 * reports completion to the activity-scoped view model.
 */
package com.zalrorex.liveboard.pages.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentFeatureOnBoardingBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.pages.base.BaseOnBoardingFragment
import com.zalrorex.liveboard.viewmodel.ImageOnBoardingViewModel

class ImageOnBoardingFragment : BaseOnBoardingFragment() {

    /**
     * Activity-scoped, so the host activity and its other fragments share this instance.
     */
    private val viewModel: ImageOnBoardingViewModel by activityViewModels()

    private val accountObs: Observer<AccountTaskExecutor.Task> =
        Observer<AccountTaskExecutor.Task> { task ->
            when (task.task) {
                // feature tour fetch
                23 -> {
                    when (task.result) {
                        // The tour is re-read from the account, not from the task.
                        1 -> {
                            val tour = accountsPreferences.getCurrentAccount()?.editImageTour
                            if (tour != null) {
                                featureTour = tour

                                reloadStepsList(tour.steps)

                                accountTaskExecutor.setFeatureTourSeen(tour)
                            } else {
                                exit()
                            }
                        }

                        // Results 2 and 4 exit; other results are ignored.
                        2,
                        4 -> {
                            exit()
                        }
                    }
                }

            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // account
        accountTaskExecutor.addObserver(
            this,
            accountObs
        )

        featureTour = accountsPreferences.getCurrentAccount()?.editImageTour

        // A cached tour skips the fetch; otherwise featureTour stays null until the observer sets
        // it.
        if (featureTour == null) {
            // sync new data
            accountTaskExecutor.fetchFeatureTour()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Skipped on recreation so the cached tour is not marked seen again; a fetched tour is
        // marked in the observer.
        if (savedInstanceState == null) {
            featureTour?.let {
                accountTaskExecutor.setFeatureTourSeen(it)
            }
        }

        initTexts()
    }

    private fun initTexts(): FragmentFeatureOnBoardingBinding? =
        binding?.apply {
            // The title changes only on tablets and only when the layout has dialogTitle.
            if (
                resources.getBoolean(R.bool.isTablet) &&
                dialogTitle != null
            ) {
                dialogTitle?.setText(R.string.edit_image_on_boarding_title)
            }

            actionButton.setText(R.string.edit_image_on_boarding_import)
        }

    override fun onCancel() {}

    override fun onActionButtonClick() {
        // exit
        exit()
        viewModel.onImageOnBoardingCompleted()
    }

    /**
     * Completion is reported through the view model in onActionButtonClick instead.
     */
    override fun sendCompletedEvent() {}

    companion object {
        fun newInstance(): ImageOnBoardingFragment {
            return ImageOnBoardingFragment()
        }

        fun show(fragmentManager: FragmentManager) {
            newInstance()
                .show(fragmentManager, ImageOnBoardingFragment::class.simpleName)
        }
    }
}
