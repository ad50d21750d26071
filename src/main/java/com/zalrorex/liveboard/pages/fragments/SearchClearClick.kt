/*
 * Handles the search clear action. A press on non-empty text only empties it. A press on already
 * empty text also hides the keyboard, resets the input and closes search.
 */
package com.zalrorex.liveboard.pages.fragments

import com.zalrorex.liveboard.databinding.FragmentHomeBinding
import com.zalrorex.liveboard.util.hideKeyboard

private class SearchClearClick(
    private val binding: FragmentHomeBinding,
    private val fragment: HomeFragment
) : (() -> Unit) {
    override fun invoke() {
        binding.searchInput.let {
            if (it.getText().isEmpty()) {
                it.hideKeyboard()
                it.setState(1)
                fragment.closeSearchInput()
            }
            it.setText("")
        }
    }
}
