/*
 * Lazy-list item that shows the sign-up email title, which is taken from a string resource.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.AuthenticationTitle

/**
 * The LazyItemScope receiver means this lambda can only run as a lazy list item.
 */
internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
    AuthenticationTitle(R.string.sign_up_email_title)
}
