/*
 * Adds an "auto" analytics parameter to a Mixpanel params builder; it is true only while the
 * boards fragment's view model holds the DEFAULT product tour state.
 */
package com.zalrorex.liveboard.pages.fragments

import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.viewmodel.MainActivityViewModel

internal class AutoParamLogger(private val fragment: BoardsFragment) : (MixpanelService.ParamsBuilder) -> Unit {
    override fun invoke(builder: MixpanelService.ParamsBuilder) {
        builder.addParam(
            "auto",
            fragment.viewModel.productTourState.value == MainActivityViewModel.ProductTourStates.DEFAULT
        )
    }
}
