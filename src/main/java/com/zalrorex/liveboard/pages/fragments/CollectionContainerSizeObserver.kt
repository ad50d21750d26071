/*
 * Resizes the items container whenever an observed count changes. Fewer than two items make the
 * container wrap its content. Two or more pin it to the root's measured height.
 */
package com.zalrorex.liveboard.pages.fragments

import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.databinding.FragmentHomeBinding

private class CollectionContainerSizeObserver<T>(private val binding: FragmentHomeBinding): Observer<T> {
    override fun onChanged(value: T) {
        // Any non-Number value throws ClassCastException here, and a count of 0 or 1 takes this
        // branch.
        if((value as Number).toInt() < 2) {
            binding.itemsContainer.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        } else {
            // With two or more items the container takes the full height of the root view
            val h = binding.root.measuredHeight
            // measuredHeight is 0 until the root has been measured.
            binding.itemsContainer.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h
            )
        }
    }
}
