/*
 * Makes the chat container visible as its opening animation starts.
 */
package com.zalrorex.liveboard.pages.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

private class BoardFragmentOpenChatAnimatorListener(
    private val chatFragmentContainer: View,
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        // Showing it at the start, not the end, lets the container be seen while it animates in.
        chatFragmentContainer.visibility = View.VISIBLE
    }
}
