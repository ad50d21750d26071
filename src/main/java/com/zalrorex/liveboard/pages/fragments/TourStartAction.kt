/*
 * Starts the product tour from the boards fragment. It first moves the view model to the STARTED
 * tour state, then opens a new board session of type ProductTour whose options depend on the
 * current orientation.
 */
package com.zalrorex.liveboard.pages.fragments

import android.content.res.Configuration
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.viewmodel.MainActivityViewModel

/**
 * Lambda class for the start action for product tour
 */
internal class TourStartAction(private val fragment: BoardsFragment) : () -> Unit {
    override fun invoke() {
        with(fragment) {
            viewModel.changeProductTourState(MainActivityViewModel.ProductTourStates.STARTED)
            // The orientation is read when the action runs: landscape gives true, and portrait or
            // an undefined orientation gives false.
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            sessionTaskExecutor.createSession(
                CreateBoardOptions(isLandscape), BoardOpenType.ProductTour
            )
        }
    }
}
