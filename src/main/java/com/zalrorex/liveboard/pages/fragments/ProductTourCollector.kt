package com.zalrorex.liveboard.pages.fragments

import com.zalrorex.liveboard.persistence.models.DrawingMeta
import com.zalrorex.liveboard.viewmodel.MainActivityViewModel
import kotlinx.coroutines.CoroutineScope

internal class ProductTourCollector(
    private val isPassedProductTour: Boolean,
    private val fragment: BoardsFragment
) :
    suspend (CoroutineScope, Pair<List<DrawingMeta>, MainActivityViewModel.ProductTourStates?>) -> Unit {
    override suspend fun invoke(
        scope: CoroutineScope,
        pair: Pair<List<DrawingMeta>, MainActivityViewModel.ProductTourStates?>
    ) {
        val (boardsList, productTourState) = pair
        val passedProductTour = isPassedProductTour
        // Acts only when the tour has not been passed, or when the tour state is MANUAL. Any other
        // combination leaves the balloon untouched.
        if (!passedProductTour || productTourState == MainActivityViewModel.ProductTourStates.MANUAL) {
            with(fragment) {
                // Check whether balloon is already shown. If shown, we do not want to override.
                if (balloon.isShowing) return
                // Only offer the tour when there are no boards and the adapter holds a single item of view type 2
                if (boardsList.isEmpty() && !balloon.isShowing) {
                    val adapter = boardsAdapter ?: return
                    val itemCount = adapter.itemCount
                    val itemViewType = boardsAdapter?.getItemViewType(0) ?: return
                    // A count below 2 with view type 2 at position 0 means the adapter holds only
                    // that single item.
                    if (itemCount < 2 && itemViewType == 2) updateBalloonVisibility()
                }
            }
        }
    }
}
