/*
 * Hides the chat container once its closing animation ends.
 */
package com.zalrorex.liveboard.pages.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

private class BoardFragmentCloseChatAnimatorListener(
    private val chatFragmentContainer: View,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Hiding waits until the end so the container stays visible while it animates out.
        chatFragmentContainer.visibility = View.GONE
    }
}
