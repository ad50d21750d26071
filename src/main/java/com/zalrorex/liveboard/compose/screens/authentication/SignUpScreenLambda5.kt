/*
 * Lazy-list item that places TermsAndConditions below the item before it.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.TermsAndConditions

/**
 * The top gap uses the same auth_item_vertical_padding dimension as the last-name field, and no
 * width modifier is applied to this item.
 */
internal val lambda_5: @Composable LazyItemScope.() -> Unit = {
    TermsAndConditions(
        modifier = Modifier.padding(top = dimensionResource(id = R.dimen.auth_item_vertical_padding))
    )
}
