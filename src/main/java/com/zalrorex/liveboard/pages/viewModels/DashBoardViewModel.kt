/*
 * Backs the dashboard screen with the past week's live sessions, the selected collection tab, the
 * saved sort order and a resend-verification countdown. In init it collects
 * ResendVerificationEmailManager.lastResentDate, which starts or cancels a ResendCountDown. That
 * timer writes the remaining milliseconds into resendRemainingTimeLiveData until it finishes. Sort
 * changes update the StateFlow and the stored setting together.
 */
package com.zalrorex.liveboard.pages.viewModels

import android.app.Application
import android.os.CountDownTimer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.ResendVerificationEmailManager
import com.zalrorex.liveboard.persistence.models.CollectionSortType
import com.zalrorex.liveboard.persistence.models.LiveSessionMeta
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.widget.redesign.dropdown.sortTypes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DashBoardViewModel(application: Application) : AndroidViewModel(application) {

    val accountsPreferences: AccountPreferences = AccountPreferencesFactory.accountsPreferences
    val settings: Settings = SettingsPreferencesFactory.settings

    val liveSessionsLiveData: LiveData<List<LiveSessionMeta>>? by lazy {
        // Built on first access only, so the seven-day window (604,800,000 ms) and the account id
        // are fixed from then on. The value is null when the manager returns no flow.
        val lastWeekDate = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)
        DrawingManager.getLiveSessionsFlow(lastWeekDate, settings.currentAccountId)?.asLiveData()
    }

    /**
     * Holds at most one running timer. It is replaced by startResendCountdown and set to null by
     * onFinish.
     */
    var resendCountDown: ResendCountDown? = null

    private val _resendRemainingTimeLiveData = MutableLiveData<Long>(0)
    val resendRemainingTimeLiveData: LiveData<Long> = _resendRemainingTimeLiveData

    // selected collection
    private val _selectedCollection = MutableLiveData(SelectedCollection.BOARDS)
    val selectedCollection: LiveData<SelectedCollection> = _selectedCollection

    // boards sort type
    private val _savedSortType = MutableStateFlow(CollectionSortType.valueOf(SettingsPreferencesFactory.settings.sortType ?: "UPDATED_DATE"))
    val savedSortType: StateFlow<CollectionSortType> = _savedSortType

    init {
        viewModelScope.launch {
            ResendVerificationEmailManager.lastResentDate.collect {
                // resending is allowed one minute after the last resend
                val remainingTime = (it + 60_000L) - System.currentTimeMillis()
                // Example: a resend 20 s ago leaves 40,000 ms, so a timer starts. A resend over a
                // minute ago gives zero or less, and any running timer is only cancelled.
                if (remainingTime > 0) {
                    startResendCountdown(remainingTime)
                } else {
                    resendCountDown?.cancel()
                }
            }
        }
    }

    override fun onCleared() {
        resendCountDown?.cancel()
    }

    fun setSelectedCollection(type: DashBoardViewModel.SelectedCollection) {
        _selectedCollection.value = type
    }

    fun setSortType(sortTypeIndex: Int) {
        // The index follows the iteration order of sortTypes values, and an index outside that
        // range throws.
        val sortType = sortTypes.values.toList()[sortTypeIndex]
        _savedSortType.value = sortType
        // Stores the enum name so that valueOf can read it back when the next instance is created.
        SettingsPreferencesFactory.settings.sortType = sortType.name
    }


    private fun startResendCountdown(remainingTime: Long) {

        // Cancelling first keeps a single timer writing to the LiveData.
        resendCountDown?.cancel()

        resendCountDown = ResendCountDown(remainingTime)
        resendCountDown?.start()
    }

    /**
     * Ticks every 100 ms with the milliseconds left.
     */
    inner class ResendCountDown(remainingTime: Long) : CountDownTimer(remainingTime, 100) {
        override fun onTick(millisUntilFinished: Long) {
            _resendRemainingTimeLiveData.value = millisUntilFinished
        }

        override fun onFinish() {
            resendCountDown = null
            _resendRemainingTimeLiveData.value = 0
        }

    }


    enum class SelectedCollection {
        BOARDS, RECORDINGS, GROUPS
    }

}
