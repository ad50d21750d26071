/*
 * Holds the groups list's search field state: setSearchState posts Open carrying the search text
 * when isOpen is true, and the single Closed object otherwise.
 */
package com.zalrorex.liveboard.pages.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class GroupsViewModel : ViewModel() {

    sealed class SearchState {
        data class Open(var data: String): SearchState()
        object Closed: SearchState()
    }

    /**
     * Empty until the first setSearchState call. Because postValue delivers later on the main
     * thread, rapid calls may surface only the newest state.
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
