package com.zalrorex.liveboard.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zalrorex.liveboard.domain.data.Plan
import com.zalrorex.liveboard.domain.data.PlanGroup
import com.zalrorex.liveboard.network.data.DisplayMetricsModel
import com.zalrorex.liveboard.network.data.toDisplayMetrics
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.defaultJsonConfiguration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds state for [MainActivity]: plan list, task scheduler, active group id
 * and product tour state.
 */
class MainActivityViewModel : ViewModel() {
    var groupId: String? = null

    /**
     * Any setTrialSuggestion call sets this to true, even one with no groups, so an empty plan
     * list still counts as loaded.
     */
    private var isPlansGot = false

    val taskScheduler = MainActivity.TaskScheduler()

    private var _plans = MutableLiveData<List<Plan>>()

    /** Live plan list to render in the trial-suggestion dialog. */
    val plans: LiveData<List<Plan>>
        get() = _plans

    /**
     * Product tour states: DEFAULT/MANUAL/STARTED; BoardsFragment's create-board step also pauses
     * the tour and continues it from the dashboard (PAUSE/CONTINUE).
     */
    enum class ProductTourStates {
        DEFAULT,
        MANUAL,
        STARTED,
        PAUSE,
        CONTINUE
    }

    private val _mainTabMenu = MutableLiveData<Int>()

    /** The bottom navigation item the dashboard is asked to show. */
    val mainTabMenu: LiveData<Int> get() = _mainTabMenu

    fun updateMainTabMenu(itemId: Int) {
        _mainTabMenu.value = itemId
    }

    private val _productTourState = MutableStateFlow<ProductTourStates?>(null)

    /** Current product tour state, null until set. */
    val productTourState: StateFlow<ProductTourStates?> = _productTourState

    /** Flatten plan groups and publish them so the trial dialog can display them. */
    fun setTrialSuggestion(planGroups: List<PlanGroup>) {
        // Keeps group order, e.g. groups [[a, b], [c]] flatten to [a, b, c].
        val list = mutableListOf<Plan>()
        for (group in planGroups) {
            list.addAll(group.plans)
        }
        // postValue may be called off the main thread; observers get the list later, but
        // isPlansGot is true at once.
        _plans.postValue(list)
        isPlansGot = true
    }

    /**
     * Whether the trial-suggestion dialog can show right now.
     *
     * Plans must be loaded AND the scheduler must either be empty or have
     * task 8 at the head of its list.
     */
    fun canOpenTrialSuggestionDialog(): Boolean {
        val taskList = taskScheduler.taskList
        val taskListEmpty = taskList.isEmpty()
        // Only the head counts: [8, 3] allows the dialog, [3, 8] does not.
        val taskListContainsTrialSuggest =
            taskList.firstOrNull() == 8
        return isPlansGot && (taskListContainsTrialSuggest || taskListEmpty)
    }

    /** Update the backing tour state used by Compose observers. */
    fun changeProductTourState(state: ProductTourStates?) {
        _productTourState.value = state
    }

    fun logBoardOpenMixpanel(drawing: DrawingEntity) {
        // Both !! throw if the drawing has no stored metrics or decoding yields null.
        val displayMetricsModel: DisplayMetricsModel =
            drawing.serializedDisplayMetrics!!.decodeToObject(
                DisplayMetricsModel.serializer(),
                defaultJsonConfiguration
            )!!
        val displayMetrics = displayMetricsModel.toDisplayMetrics()
        // Square screens count as Landscape, e.g. 1080x1080.
        val orientation = if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            "Portrait"
        } else {
            "Landscape"
        }

        MixpanelService.logEvent("Board Created") {
            // True when the board belongs to no group.
            addParam("defaultGroup", drawing.groupId == null)
            addParam("orientation", orientation)
        }
    }

    fun logBoardOpenFirebase(drawing: DrawingEntity) {
        // Order matters: a board that is both finished and shared is reported as finished.
        val boardType = when {
            drawing.isFinished -> "finished"
            drawing.isShared -> "shared"
            else -> "not_shared"
        }

        AnalyticsUtils.logEvent(
            "board_open", "board_type",
            boardType,
        )
    }
}
