/*
 * Applies a search state to the header views. Open shows the search input and hides the search
 * button and both tabs. Any other state reverses that.
 */
package com.zalrorex.liveboard.pages.fragments

import android.view.View
import com.zalrorex.liveboard.databinding.FragmentHomeBinding
import com.zalrorex.liveboard.pages.viewModels.HomeViewModel

private class SearchStateHandler(private val binding: FragmentHomeBinding) : ((HomeViewModel.SearchState) -> Unit) {
    override fun invoke(state: HomeViewModel.SearchState) {
        if (state is HomeViewModel.SearchState.Open) {
            binding.searchInput.visibility = View.VISIBLE
            binding.search.visibility = View.INVISIBLE
            binding.boardsTab.visibility = View.INVISIBLE
            binding.recordingsTab.visibility = View.INVISIBLE
        } else {
            // GONE frees the input's layout space, whereas the Open branch hides the other views
            // with INVISIBLE, which keeps theirs.
            binding.searchInput.visibility = View.GONE
            binding.search.visibility = View.VISIBLE
            binding.boardsTab.visibility = View.VISIBLE
            binding.recordingsTab.visibility = View.VISIBLE
        }
    }
}
