/*
 * Shows the current account's graph feature tour as an onboarding dialog. onCreate registers an
 * observer on the account task executor and reads the tour from preferences, requesting a fetch
 * when none is stored. When that fetch succeeds, the observer either loads the tour's steps and
 * marks it seen, or exits and reports completion if there is still no tour. The action button also
 * exits and reports completion to the view model shared with the activity.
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
import com.zalrorex.liveboard.viewmodel.GraphOnBoardingViewModel

class GraphOnBoardingFragment : BaseOnBoardingFragment() {


    companion object {
        fun newInstance() = GraphOnBoardingFragment()


        fun show(fragmentManager: FragmentManager) {
            newInstance().show(fragmentManager, GraphOnBoardingFragment::class.simpleName)
        }

    }

    /**
     * Scoped to the host activity, so the completion call reaches state outside this fragment.
     */
    private val viewModel: GraphOnBoardingViewModel by activityViewModels()
    private val accountObs = Observer<AccountTaskExecutor.Task> {
        // Task 23 finished successfully: the feature tour fetch requested in onCreate
        if (it.task == 23 && it.result == 1) {
            val tour = accountsPreferences.getCurrentAccount()?.graphTour
            if (tour == null) {
                exit()
                viewModel.onGraphOnBoardingCompleted()
            } else {
                featureTour = tour
                reloadStepsList(tour.steps)
                accountTaskExecutor.setFeatureTourSeen(tour)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        accountTaskExecutor.addObserver(this, accountObs)
        featureTour = accountsPreferences.getCurrentAccount()?.graphTour
        if (featureTour == null) {
            accountTaskExecutor.fetchFeatureTour()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Marks a stored tour seen only on first creation, not on re-creation from saved state; a
        // fetched tour is marked in the observer instead.
        if (savedInstanceState == null) {
            featureTour?.let {
                accountTaskExecutor.setFeatureTourSeen(it)
            }
        }
        initTexts()
    }

    private fun initTexts(): FragmentFeatureOnBoardingBinding? = binding?.also {
            // dialogTitle is nullable in the binding, so only some layouts have it; the title is
            // set only on tablets.
            if (resources.getBoolean(R.bool.isTablet)){
                it.dialogTitle?.setText(R.string.graph_image_on_Boarding_title)
            }
            it.actionButton.text = getText(R.string.graph_ob_boarding_try_out)
        }

    override fun onActionButtonClick() {
        exit()
        viewModel.onGraphOnBoardingCompleted()
    }

    override fun onCancel() {

    }

    override fun sendCompletedEvent() {

    }
}
