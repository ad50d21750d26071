/*
 * Exposes home screen data: board lists and counts from DrawingManager, wrapped lazily as
 * LiveData, plus whether search is open and its query. Each board property is created on first
 * read and may be null, while search state changes arrive through posted values.
 */
package com.zalrorex.liveboard.pages.viewModels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.persistence.models.DrawingMeta
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    sealed class SearchState {
        data class Open(var data: String) : SearchState()
        object Closed : SearchState()
    }

    val accountsPreferences: AccountPreferences = AccountPreferencesFactory.accountsPreferences

    /**
     * Evaluated once on first access, so if the manager returns a null flow at that moment this
     * stays null for good.
     */
    val boardsLiveData: LiveData<List<DrawingMeta>>? by lazy {
        DrawingManager.getRecentBoardsFlow()?.asLiveData()
    }

    val boardsCountLiveData: LiveData<Int>? by lazy {
        DrawingManager.getCountOutOfGroupRecentBoardsFLow()?.asLiveData()
    }

    val singleObserve: LiveData<Int>? by lazy {
        DrawingManager.getCountOutOfGroupRecentBoardsFLow()?.asLiveData()
    }

    private val _searchInputState = MutableLiveData<SearchState>()
    val searchInputState: LiveData<SearchState> get() = _searchInputState

    fun setSearchState(isOpen: Boolean, searchParam: String) {
        // postValue applies the state on the main thread later, so only the last of several rapid
        // calls is delivered.
        if (isOpen) _searchInputState.postValue(SearchState.Open(searchParam))
        else _searchInputState.postValue(SearchState.Closed)
    }

}
