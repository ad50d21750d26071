/*
 * When the search-opening animation ends, hides the boards tab, the recordings tab and the search
 * button. The other callbacks are empty.
 */
package com.zalrorex.liveboard.pages.fragments

import android.animation.Animator
import android.view.View
import com.zalrorex.liveboard.databinding.FragmentHomeBinding

class OpenSearchInputListener(private val binding: FragmentHomeBinding) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        // INVISIBLE keeps all three views' space in the layout.
        binding.boardsTab.visibility = View.INVISIBLE
        binding.recordingsTab.visibility = View.INVISIBLE
        binding.search.visibility = View.INVISIBLE
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

}
