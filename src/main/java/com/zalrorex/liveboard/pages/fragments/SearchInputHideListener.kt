/*
 * Hides the search input with INVISIBLE once its hide animation ends, which keeps its layout
 * space. The start, cancel and repeat callbacks are empty.
 */
package com.zalrorex.liveboard.pages.fragments

import android.animation.Animator
import android.view.View
import com.zalrorex.liveboard.databinding.FragmentHomeBinding

private class SearchInputHideListener(private val binding: FragmentHomeBinding) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        binding.searchInput.visibility = View.INVISIBLE
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }
}
