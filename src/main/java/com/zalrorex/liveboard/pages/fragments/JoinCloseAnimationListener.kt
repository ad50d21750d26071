/*
 * Hides the session input and the join button when the join-closing animation ends. The start,
 * cancel and repeat callbacks do nothing.
 */
package com.zalrorex.liveboard.pages.fragments

import android.animation.Animator
import android.view.View
import com.zalrorex.liveboard.databinding.FragmentHomeBinding

class JoinCloseAnimationListener(private val binding: FragmentHomeBinding) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // INVISIBLE rather than GONE keeps their layout space, so the surrounding views do not
        // shift.
        binding.sessionInput.visibility = View.INVISIBLE
        binding.join.visibility = View.INVISIBLE
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
