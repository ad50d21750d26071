/*
 * Keeps this screen's search field state in LiveData: setSearchState posts either Open with the
 * query or Closed.
 */
package com.zalrorex.liveboard.pages.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class GroupViewModel : ViewModel() {

    sealed class SearchState {
        data class Open(var data: String): SearchState()
        object Closed: SearchState()
    }

    /**
     * Starts without a value, so observers get nothing until the first post. postValue hands the
     * value to the main thread, so only the last of several quick posts arrives.
     */
    private var _searchInputState = MutableLiveData<SearchState>()
    val searchInputState: LiveData<SearchState> get() = _searchInputState

    fun setSearchState(isOpen: Boolean, searchParam: String) {
        if (isOpen) {
            _searchInputState.postValue(
                SearchState.Open(
                    searchParam
                )
            )
        } else {
            _searchInputState.postValue(
                SearchState.Closed
            )
        }
    }

}
