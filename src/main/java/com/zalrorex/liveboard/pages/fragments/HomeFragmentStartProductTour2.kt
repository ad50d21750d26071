package com.zalrorex.liveboard.pages.fragments

import com.zalrorex.liveboard.persistence.models.DrawingMeta
import com.zalrorex.liveboard.viewmodel.MainActivityViewModel

// Pairs the product tour state with the drawing list
internal object HomeFragmentStartProductTour2 {
  /**
   * Always returns a non-null Pair, even though the declared type is Any?.
   */
  suspend operator fun invoke(states: MainActivityViewModel.ProductTourStates?,
      list: List<DrawingMeta>): Any? = Pair(states, list)
}
