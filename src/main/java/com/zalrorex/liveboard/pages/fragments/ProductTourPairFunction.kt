/*
 * Suspend function object that packs a board list and a nullable product tour state into a Pair
 * unchanged, the shape that ProductTourCollector destructures.
 */
package com.zalrorex.liveboard.pages.fragments

import com.zalrorex.liveboard.persistence.models.DrawingMeta
import com.zalrorex.liveboard.viewmodel.MainActivityViewModel

internal object ProductTourPairFunction :
    suspend (List<DrawingMeta>, MainActivityViewModel.ProductTourStates?) -> Pair<List<DrawingMeta>, MainActivityViewModel.ProductTourStates?> {
    override suspend fun invoke(
        p1: List<DrawingMeta>,
        p2: MainActivityViewModel.ProductTourStates?
    ): Pair<List<DrawingMeta>, MainActivityViewModel.ProductTourStates?> {
        return Pair(p1, p2)
    }

}
