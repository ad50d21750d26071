/*
 * Drives the home dashboard screen. It hosts a boards list and a recordings list as child
 * fragments in one container, switched by two tabs, and adds a join-by-code input, a search field,
 * a sort drop-down, a tutorials grid and a product-tour balloon. onCreate builds the two child
 * fragments and subscribes to the sync and session executors; onViewCreated then wires the views
 * in a fixed sequence that ends by re-measuring the container. Executor results come back through
 * syncTaskObs and sessionTaskObs, which stop the refresh indicator, close or flag the join input,
 * and may start the tour. The content field holds whichever child is shown, and both search
 * filtering and the tour's tab check go through it.
 */
package com.zalrorex.liveboard.pages.fragments

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.PopupWindow
import androidx.annotation.StringRes
import androidx.core.animation.doOnEnd
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentHomeBinding
import com.zalrorex.liveboard.databinding.ItemHomeTutorialBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.search
import com.zalrorex.liveboard.pages.viewHolders.TutorialHolder
import com.zalrorex.liveboard.pages.viewModels.DashBoardViewModel
import com.zalrorex.liveboard.pages.viewModels.HomeViewModel
import com.zalrorex.liveboard.pages.viewModels.observeBoardsCountOnce
import com.zalrorex.liveboard.persistence.models.TutorialData
import com.zalrorex.liveboard.persistence.models.tutorialsListData
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.BalloonUtil
import com.zalrorex.liveboard.util.BalloonUtil.onPrimaryActionClick
import com.zalrorex.liveboard.util.BalloonUtil.onSecondaryActionClick
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.adapter.SimpleAdapter
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.registerFragmentLifecycleLogger
import com.zalrorex.liveboard.util.showDashboardSnackBar
import com.zalrorex.liveboard.util.showKeyboard
import com.zalrorex.liveboard.util.image.getApplication
import com.zalrorex.liveboard.viewmodel.MainActivityViewModel
import com.zalrorex.liveboard.widget.PaddingItemDecoration
import com.zalrorex.liveboard.widget.redesign.drawer.CreateBoardDrawerFragment
import com.zalrorex.liveboard.widget.redesign.dropdown.DropDownSorting
import com.zalrorex.liveboard.widget.redesign.dropdown.sortTypes
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.showAlignBottom
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Implements InputDialog.Listener so a rename entered in that dialog reaches the sync executor
 * through onItemRenamed.
 */
class HomeFragment : Fragment(), InputDialog.Listener {

    /**
     * Chooses which child list initCollections shows when the view is built. The tab listeners
     * overwrite it, and because retainInstance keeps this instance, the choice survives a
     * configuration change.
     */
    var selectedType: DashBoardViewModel.SelectedCollection =
        DashBoardViewModel.SelectedCollection.BOARDS

    /**
     * Scoped to the activity, so the product-tour state read and changed here is the same instance
     * the activity and its other fragments see.
     */
    private val viewModel: MainActivityViewModel by activityViewModels()
    private val homeViewModel: HomeViewModel by viewModels()

    private lateinit var syncTaskExecutor: SyncTaskExecutor
    private lateinit var sessionTaskExecutor: SessionTaskExecutor

    /**
     * Uses the activity as owner, so the selected collection and sort type live as long as the
     * activity rather than this fragment.
     */
    private val dashBoardViewModel: DashBoardViewModel by viewModels(
        ownerProducer = { requireActivity() }
    )

    /**
     * The child currently placed in the container, seen through its Sortable side; search text is
     * sent to it and the tour checks whether it is the boards list.
     */
    private var content: Sortable? = null
    private var boardsFragment: BoardsFragment? = null
    private var recordingsFragment: RecordingsRedesignFragment? = null

    private var binding: FragmentHomeBinding? = null
    private var tutorialAdapter: SimpleAdapter<TutorialData, TutorialHolder>? = null

    private var popUpSorting: PopupWindow? = null
    /**
     * Last value from boardsCountLiveData; the boards tab reads it to restore the new-board button
     * and tutorials without waiting for a new emission.
     */
    private var boardsCount = 0
    /**
     * Set from the boards count by the count observer and the boards tab, forced false by the
     * recordings tab, and read only by updateTutorialsVisibility.
     */
    private var showTutorials = false
    /**
     * Created lazily by updateBalloonVisibility and kept, so its isShowing flag can stop the tour
     * from showing a second balloon.
     */
    private var balloon: Balloon? = null

    /**
     * Child fragments and executor observers are set up here rather than in onCreateView so they
     * exist once per instance; with retainInstance set, a configuration change reuses them instead
     * of building new ones.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (this@HomeFragment).registerFragmentLifecycleLogger()
        retainInstance = true

        boardsFragment = BoardsFragment.newInstance()
        recordingsFragment = RecordingsRedesignFragment.newInstance()

        // Both executors come from getInstance with the application, so they are not tied to this
        // fragment; the observers added below are bound to this fragment's lifecycle.
        syncTaskExecutor = SyncTaskExecutor.getInstance(requireContext().applicationContext
                as LiveBoardApplication)
        syncTaskExecutor.addObserver(this, syncTaskObs, 45)

        sessionTaskExecutor = SessionTaskExecutor.getInstance(requireContext().applicationContext
                as LiveBoardApplication)
        sessionTaskExecutor.addObserver(this, sessionTaskObs)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        return this.binding!!.root
    }

    /**
     * Each init step reads binding, which onCreateView has just set, so none may move before
     * inflation; changeCollectionContainerSize runs last, after initCollections has committed the
     * first child transaction.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initBundleData()
        initListeners()
        initJoinByCodeEditor()
        initCollections()
        initSorting()
        initTutorials()
        changeCollectionContainerSize()
    }

    /**
     * Applies the join-shortcut argument stored by newInstance(String): the code input and join
     * button appear at once without animation, the title and join-session button are hidden, and
     * the keyboard opens on the input.
     */
    private fun initBundleData() = binding?.apply binding@ {
        arguments?.let {
            val openFrom = it.getSerializable("arg.open_from") as DashboardFragment.OpenType?
            if (openFrom == DashboardFragment.OpenType.SHORTCUT_JOIN_SESSION) {
                sessionInput.isVisible = true
                join.isVisible = true
                homeTitle.isVisible = false
                joinSession.isVisible = false
                sessionInput.showKeyboard()
            }
        }
    }

    /**
     * matchNotification first aligns the shared selected collection with the visible child. The
     * tour check runs only on API levels above S_V2 (32), only with a current account, and only if
     * that account has not passed the tour.
     */
    override fun onResume() {
        super.onResume()
        matchNotification()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            homeViewModel.accountsPreferences.getCurrentAccount()?.let { account ->
                if (!account.isPassedProductTour) {
                    startProductTour()
                }
            }
        }
    }

    fun getBoardsFragment(): BoardsFragment? {
        return boardsFragment
    }

    /**
     * Replacing the reference does not swap what is shown; showBoardsCollection uses the new
     * fragment at the next tab switch or view creation.
     */
    fun setBoardsFragment(boardsFragment: BoardsFragment?) {
        this.boardsFragment = boardsFragment
    }

    fun getRecordingsFragment(): RecordingsRedesignFragment? {
        return recordingsFragment
    }

    fun setRecordingsFragment(recordingsFragment: RecordingsRedesignFragment?) {
        this.recordingsFragment = recordingsFragment
    }

    fun getBalloon(): Balloon? {
        return balloon
    }

    /**
     * A balloon set here is reused by updateBalloonVisibility instead of a new one being built.
     */
    fun setBalloon(balloon: Balloon?) {
        this.balloon = balloon
    }

    /**
     * If neither child is visible, for example before the first transaction has run, the shared
     * selection is left unchanged.
     */
    private fun matchNotification() {
        if (boardsFragment?.isVisible == true) {
            dashBoardViewModel.setSelectedCollection(DashBoardViewModel.SelectedCollection.BOARDS)
        } else if (recordingsFragment?.isVisible == true) {
            dashBoardViewModel
                    .setSelectedCollection(DashBoardViewModel.SelectedCollection.RECORDINGS)
        }
    }

    /**
     * The id is converted with toLong, so it must be decimal digits or the call throws; when no
     * activity is attached the rename is dropped.
     */
    override fun onItemRenamed(id: String, name: String, requestCode: Int) {
        activity?.let {
            SyncTaskExecutor.getInstance(it.application)
                    .renameBoard(id.toLong(), name)
        }
    }

    /**
     * Wires three paths into the join input: the keyboard action and the join button both reach
     * joinSession with IME_ACTION_DONE, and the end icon clears the input and slides it away.
     */
    private fun initJoinByCodeEditor() = binding!!.apply binding@ {
        sessionInput.setImeOption(EditorInfo.IME_ACTION_DONE)
        sessionInput.getActionListener { actionId -> joinSession(actionId) }
        sessionInput.setEndIconListener {
            activity ?: return@setEndIconListener
            // Reloads the motion scene that the join-session click removed, before the close
            // animation moves the views back.
            homeRoot.loadLayoutDescription(R.xml.fragment_home_redesign_scene)
            val duration = resources.getInteger(
                com.google.android.material.R.integer.material_motion_duration_medium_2)
            clearSessionInput()
            joinCloseAnimation(duration.toLong())
        }

        joinSession.setOnClickListener {
            LogUtils.log(this, "Join session clicked")
            // Passing 0 removes the motion scene while the manual animators below move the views.
            homeRoot.loadLayoutDescription(0)
            sessionInput.showKeyboard()

            startJoinSessionAnimation()
        }

        join.setOnClickListener {
            LogUtils.log(this, "Join clicked")
            // Closes any open search field first, so the tabs and search icon are back when the
            // join runs.
            closeSearchInput()
            joinSession(EditorInfo.IME_ACTION_DONE)
        }
    }

    /**
     * Both views start past the right edge: setting x to root.right gives a translationX of
     * root.right minus the view's left, and animating translation to 0 slides it to its layout
     * place. With a root 1080 wide and the input's left at 0, the input starts at translationX
     * 1080 and the join button a further input width out. joinSession stops taking clicks until
     * joinCloseAnimation re-enables it.
     */
    private fun startJoinSessionAnimation() = binding!!.apply {
        val duration = resources.getInteger(
            com.google.android.material.R.integer.material_motion_duration_medium_2)
        joinSession.isClickable = false

        join.isVisible = true
        sessionInput.isVisible = true
        join.x = root.right.toFloat() + sessionInput.width.toFloat()
        sessionInput.x = root.right.toFloat()

        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(join, View.ALPHA, 1f),
                ObjectAnimator.ofFloat(join, View.TRANSLATION_X, 0f),

                ObjectAnimator.ofFloat(sessionInput, View.ALPHA, 1f),
                ObjectAnimator.ofFloat(sessionInput, View.TRANSLATION_X, 0f),

                ObjectAnimator.ofFloat(joinSession, View.ALPHA, 0f),
                ObjectAnimator.ofFloat(homeTitle, View.ALPHA, 0f),
                ObjectAnimator.ofFloat(homeTitle, View.TRANSLATION_X,
                    (root.left - homeTitle.width).toFloat())
            )
            setDuration(duration.toLong())
            start()
        }
    }

    /**
     * Reverse of startJoinSessionAnimation: the title and join-session button fade back in while
     * the input and join button fade out and move right by root.right plus the input width. Only
     * join is hidden at the end; the input stays visible at zero alpha. A duration of 0, as
     * sessionTaskObs passes, jumps straight to the end values.
     */
    private fun joinCloseAnimation(duration: Long) = binding!!.apply {
        joinSession.isClickable = true

        homeTitle.isVisible = true
        joinSession.isVisible = true
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(join, View.ALPHA, 0f),
                ObjectAnimator.ofFloat(join, View.TRANSLATION_X, root.right.toFloat() +
                        sessionInput.width.toFloat()),

                ObjectAnimator.ofFloat(sessionInput, View.ALPHA, 0f),
                ObjectAnimator.ofFloat(sessionInput, View.TRANSLATION_X, root.right.toFloat() +
                        sessionInput.width.toFloat()),

                ObjectAnimator.ofFloat(joinSession, View.ALPHA, 1f),
                ObjectAnimator.ofFloat(homeTitle, View.ALPHA, 1f),
                ObjectAnimator.ofFloat(homeTitle, View.TRANSLATION_X, 0f)
            )
            setDuration(duration)
            start()
            doOnEnd { join.isVisible = false }
        }
    }

    /**
     * Handles only the done action, and only while attached. A code of exactly
     * SESSION_CODE_CHARS_COUNT characters opens by code and any longer one opens as a session id;
     * for example, a five-character code calls openSessionByCode and a twelve-character one calls
     * openSessionBySessionId. The outcome arrives later in sessionTaskObs.
     */
    private fun joinSession(actionId: Int) = binding!!.apply {
        if (actionId == EditorInfo.IME_ACTION_DONE && activity != null) {
            LogUtils.log("Join session clicked", HomeFragment::class)
            val code = sessionInput.getText()
            // True for input that is rejected: fewer than five characters, or blank at any length,
            // so five spaces are refused even though their length matches.
            val isEligible = code.length < SESSION_CODE_CHARS_COUNT || code.isBlank()
            if (!isEligible) {
                clearInputSessionState()
                hideKeyboard()
                AnalyticsUtils.logEvent("join_session_ok")
                if (code.length == SESSION_CODE_CHARS_COUNT) {
                    sessionTaskExecutor.openSessionByCode(code, BoardOpenType.JoinBoardTypes.Code)
                } else {
                    sessionTaskExecutor.openSessionBySessionId(code, BoardOpenType.JoinBoardTypes.Code)
                }
            } else {
                setInputSessionErrorMsg(R.string.error_join_code_not_valid)
            }
        }
    }

    /**
     * Called before a session is opened, so error text from an earlier attempt is removed.
     */
    fun clearInputSessionState() = binding!!.apply {
        sessionInput.hideAdditionalInfo()
        sessionInput.setState(2)
    }

    /**
     * Empties the input, hides the keyboard and error text and resets the widget state; used by
     * the end icon and after a join succeeds.
     */
    private fun clearSessionInput() = binding?.apply binding@ {
        sessionInput.hideKeyboard()
        sessionInput.setText("")
        sessionInput.setState(1)
        sessionInput.hideAdditionalInfo()
    }

    /**
     * Shows the given text under the input and sets the widget's state to 5; joinSession and
     * sessionTaskObs both use it.
     */
    fun setInputSessionErrorMsg(@StringRes resId: Int) = binding!!.apply binding@ {
        sessionInput.setAdditionalInfo(resources.getString(resId))
        sessionInput.setState(5)
    }

    /**
     * Places the selected child in the container, then keeps both tab labels in step with their
     * counts.
     */
    private fun initCollections() = binding!!.apply binding@ {
        when (selectedType) {
            DashBoardViewModel.SelectedCollection.BOARDS -> {
                showBoardsCollection()
            }
            DashBoardViewModel.SelectedCollection.RECORDINGS -> {
                showRecordsCollection()
            }
            else -> { }
        }

        // With a count of 0 the new-board button hides and tutorials show; with 3 the label is
        // built from R.string.boards_count and 3, the button shows and tutorials hide. If
        // boardsCountLiveData is null, none of this runs.
        homeViewModel.boardsCountLiveData?.observe(viewLifecycleOwner) { count ->
            boardsCount = count
            boardsTab.textName?.text = requireActivity().getString(R.string.boards_count, boardsCount)
            newBoard.isVisible = boardsCount != 0
            showTutorials = boardsCount == 0
            updateTutorialsVisibility()
        }

        RecordingManager.getRecordingsCounts()?.observe(viewLifecycleOwner) { count ->
            val countValue = count ?: 0
            binding!!.recordingsTab.textName?.text = getString(R.string.recordings_count, countValue)
        }
    }

    /**
     * Public, but it reads binding!!, so it may only run after onCreateView.
     */
    fun initListeners() = binding!!.apply binding@ {
        boardsTab.setOnClickListener { view ->
            MixpanelService.logEvent("Boards Tab Click", "defaultGroup", true)

            selectedType = DashBoardViewModel.SelectedCollection.BOARDS
            // The boards tab restores the new-board button and tutorials from the cached
            // boardsCount, so switching tabs needs no new count emission.
            showBoardsCollection()
            newBoard.isVisible = boardsCount != 0
            showTutorials = boardsCount == 0
            dashBoardViewModel.setSelectedCollection(DashBoardViewModel.SelectedCollection.BOARDS)
            updateTutorialsVisibility()
        }
        recordingsTab.setOnClickListener { view ->
            MixpanelService.logEvent("Recordings Tab Click", "defaultGroup", true)

            selectedType = DashBoardViewModel.SelectedCollection.RECORDINGS
            // The recordings tab always hides the new-board button and tutorials, whatever the
            // boards count.
            showRecordsCollection()
            newBoard.isVisible = false
            showTutorials = false
            dashBoardViewModel.setSelectedCollection(DashBoardViewModel.SelectedCollection.RECORDINGS)
            updateTutorialsVisibility()
        }
        newBoard.setOnClickListener { view ->
            context ?: return@setOnClickListener
            LogUtils.log("Create Board button clicked from list", HomeFragment::class)
            openCreateBoardDrawer()
        }
        swipeRefreshLayout.setOnRefreshListener {
            val context = context ?: return@setOnRefreshListener
            // With a connection, the refresh indicator is cleared later by syncTaskObs; without
            // one it is cleared here at once, since no sync will report back.
            if (context.hasNetworkConnection()) {
                syncTaskExecutor.syncBoardsPreviews()
                syncTaskExecutor.syncRecordings()
                AccountTaskExecutor.getInstance(getApplication() as LiveBoardApplication).syncAccountData()
            } else {
                swipeRefreshLayout.isRefreshing = false
                this@HomeFragment.showDashboardSnackBar(R.string.error_no_connection)
            }
        }

        initSearchListeners()
    }

    /**
     * Logs the open with both analytics services, then shows the drawer through the parent
     * fragment manager with no arguments.
     */
    private fun openCreateBoardDrawer() {
        AnalyticsUtils.logEvent("boards_create_board_dialog_open")
        MixpanelService.logEvent("Create Board Click", "source", "Home")
        CreateBoardDrawerFragment.show(null, parentFragmentManager)
    }

    /**
     * content is set even when boardsFragment is null; the container then keeps its old child and
     * filtering is skipped through content?.
     */
    private fun showBoardsCollection() = binding!!.apply binding@ {
        content = boardsFragment
        boardsTab.setActiveState()
        recordingsTab.setDefaultState()
        if (boardsFragment != null) {
            // replace removes whichever child was there, so the container holds one list at a
            // time; commit is asynchronous, so the fragment is not yet attached when this returns.
            childFragmentManager.beginTransaction()
                    .replace(R.id.items_container, boardsFragment!!)
                    .commit()
        }
    }

    private fun showRecordsCollection() = binding!!.apply binding@ {
        content = recordingsFragment
        recordingsTab.setActiveState()
        boardsTab.setDefaultState()
        if (recordingsFragment != null) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.items_container, recordingsFragment!!)
                    .commit()
        }
    }

    /**
     * Each debounced text change reaches content.onFilter, including empty text, so clearing the
     * field resets the filter, while only non-empty text records an open search state with the
     * query. The flow runs in the view lifecycle scope and stops with the view. Field and search
     * icon visibility then follow searchInputState.
     */
    private fun initSearchListeners() = binding?.also { binding ->
        binding.search.setOnClickListener {
            openSearchInput()
        }

        binding.searchInput.setEndIconListener {
            binding.searchInput.setText("")
            closeSearchInput()
        }

        // Filtering waits for typing to pause for this many milliseconds, so one filter runs per
        // pause rather than per keystroke.
        val filterDebounce = resources.getInteger(R.integer.search_filter_debounce_duration).toLong()
        binding.searchInput.inputField!!.search()
            .debounce(filterDebounce)
            .onEach {
                if (it?.isNotEmpty() == true) {
                    homeViewModel.setSearchState(true, it.toString())
                }
                content?.onFilter(it.toString())
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        homeViewModel.searchInputState.observe(viewLifecycleOwner) { searchState ->
            val isSearchOpened = searchState is HomeViewModel.SearchState.Open
            binding.searchInput.isVisible = isSearchOpened
            binding.search.isVisible = !isSearchOpened
        }
    }

    /**
     * The open state is set before the animation, so the searchInputState observer shows the field
     * at once; the tabs and search icon are hidden only when the slide-in ends.
     */
    private fun openSearchInput() = binding!!.apply binding@ {
        LogUtils.log("Try to open search input field", HomeFragment::class)
        searchInput.showKeyboard()
        homeViewModel.setSearchState(true, searchInput.getText())
        val duration = resources.getInteger(
            com.google.android.material.R.integer.material_motion_duration_medium_2)
            .toLong()
        searchInput.isVisible = true
        searchInput.x = root.right.toFloat()
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(searchInput, View.ALPHA, 1f),
                ObjectAnimator.ofFloat(searchInput, View.TRANSLATION_X, 0f),
                ObjectAnimator.ofFloat(search, View.ALPHA, 0f)
            )
            setDuration(duration)
            start()
            doOnEnd {
                boardsTab.isVisible = false
                recordingsTab.isVisible = false
                search.isVisible = false
            }
        }
    }

    /**
     * Tabs and the search icon return immediately, while the field slides right by root.right plus
     * its width and is hidden only when the animation ends. The current text is stored along with
     * the closed state.
     */
    private fun closeSearchInput() = binding?.also { binding ->
        LogUtils.log("Try to close search input field", HomeFragment::class)
        val duration = resources.getInteger(
            com.google.android.material.R.integer.material_motion_duration_medium_2)
            .toLong()
        homeViewModel.setSearchState(false, binding.searchInput.getText())
        binding.boardsTab.isVisible = true
        binding.recordingsTab.isVisible = true
        binding.search.isVisible = true
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(binding.search, View.ALPHA, 1f),
                ObjectAnimator.ofFloat(binding.searchInput, View.ALPHA, 0f),
                ObjectAnimator.ofFloat(binding.searchInput, View.TRANSLATION_X, binding.root.right +
                        binding.searchInput.width.toFloat())
            )
            setDuration(duration)
            start()
            doOnEnd { binding.searchInput.isVisible = false }
        }
    }

    private fun initTutorials() = binding!!.apply binding@ {
        updateTutorialsVisibility()
        val isLandscape = resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
        val isTablet = resources.getBoolean(R.bool.isTablet)
        // Columns: phone 2, tablet 3, tablet in landscape 4; a phone in landscape stays at 2.
        var span = when (isTablet) {
            true -> 3
            else -> 2
        }
        if (isTablet && isLandscape) { span++ }
        // Each tutorial's videoId is parsed as a URI and handed to ACTION_VIEW, so whatever app
        // handles that URI opens it.
        val tutorialClickListener: (Int, TutorialData) -> Unit = { position, data ->
            val tutorialUrl = data.videoId
            LogUtils.log("Open tutorial clicked. videoId: $tutorialUrl", HomeFragment::class)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tutorialUrl)))
        }
        tutorialAdapter = SimpleAdapter(
            onItemClick = tutorialClickListener,
            createViewHolder = { viewGroup -> TutorialHolder(ItemHomeTutorialBinding
                .inflate(layoutInflater, viewGroup, false)) }
        )
        tutorialAdapter?.submitList(tutorialsListData)

        tutorials.layoutManager = GridLayoutManager(tutorials.context, span)
        tutorials.adapter = tutorialAdapter
        // 4 dp is converted to pixels for the current screen density before being used as item
        // padding.
        tutorials.addItemDecoration(PaddingItemDecoration(dpToPixel(4f, tutorials.context)))
    }

    /**
     * Builds the drop-down once per view. Keys and entries of sortTypes iterate in the same order,
     * so the index found for a picked name is that item's position in the shown list, and it is
     * what setSortType receives; a name matching no entry gives indexOf -1. The saved sort type,
     * collected from CREATED on, moves the drop-down's selected position, keeping view and stored
     * choice in step.
     */
    fun initSorting() = binding?.apply binding@ {
        val sortTypesNames = sortTypes.keys.toList()
        val popUpBody = DropDownSorting(requireContext(), null)
        popUpBody.setList(sortTypesNames)
        popUpSorting = popUpBody.setPopUpWindow()
        sorting.setOnClickListener {
            popUpSorting?.let { popupWindow ->
                popupWindow.overlapAnchor = true
                popupWindow.showAsDropDown(sorting, 0, 0)
            }
            hideKeyboard()
        }

        (popUpSorting?.contentView as DropDownSorting).onItemSelected = { selectedType ->
            val sortIndex = sortTypes.entries.map { entry -> entry.key.name }
            val index = sortIndex.indexOf(selectedType)
            dashBoardViewModel.setSortType(index)
            popUpSorting?.dismiss()
        }

        dashBoardViewModel.savedSortType.collectInLifecycle(viewLifecycleOwner,
            Lifecycle.State.CREATED) { sortType ->
            popUpBody.setSelectedPosition(sortType)
        }
    }

    /**
     * If the root is laid out with no layout pending, the one-shot boards-count observer is
     * attached now; otherwise it waits for the next layout pass. Either way the observer only
     * calls requestLayout on the items container.
     */
    private fun changeCollectionContainerSize() = binding!!.apply binding@ {
        if (root.isLaidOut && !root.isLayoutRequested) {
            // View is already in a laid-out state
            homeViewModel.singleObserve?.observeBoardsCountOnce(viewLifecycleOwner,
                boardCountContainerObserver())
        } else {
            // View has pending layout operations
            root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removing itself first makes the listener fire once, so later layout passes
                    // do not attach more observers.
                    view.removeOnLayoutChangeListener(this)
                    homeViewModel.singleObserve?.observeBoardsCountOnce(viewLifecycleOwner,
                        boardCountContainerObserver())
                }
            })
        }
    }

    // Re-measures the collection container once the boards count is known
    private fun FragmentHomeBinding.boardCountContainerObserver(): (Int) -> Unit = { _ ->
        itemsContainer.requestLayout()
    }

    /**
     * Handles only tasks 23 and 6. Result 0 turns the refresh indicator on; 1 turns it off,
     * re-measures the container and calls startProductTour; 2 or 4 turn it off and show the task's
     * error text if it has one. Any other result leaves the indicator as it was.
     */
    private val syncTaskObs = Observer<SyncTaskExecutor.Task> { task ->
        if (task.task == 23 || task.task == 6) {
            when (task.result) {
                0 -> {
                    binding?.swipeRefreshLayout?.isRefreshing = true
                }
                1 -> {
                    changeCollectionContainerSize()
                    binding?.swipeRefreshLayout?.isRefreshing = false
                    startProductTour()
                }
                2, 4 -> {
                    binding?.swipeRefreshLayout?.isRefreshing = false
                    task.errorMsgRes?.let { this@HomeFragment.showDashboardSnackBar(it) }
                }
            }
        }
    }

    /**
     * Reacts only to task 5: result 1 closes the join input with a zero-duration animation and
     * clears it; result 2 flags the input with the invalid-session error and keeps the entered
     * code.
     */
    private val sessionTaskObs = Observer<SessionTaskExecutor.Task> { task ->
        if (task.task == 5) {
            when (task.result) {
                1 -> {
                    joinCloseAnimation(0)
                    clearSessionInput()
                }
                2 -> {
                    setInputSessionErrorMsg(R.string.error_invalid_session_code)
                }
            }
        }
    }

    /**
     * Combines the tour state with the recent-boards flow; if getRecentBoardsFlow returns null
     * nothing is collected. The account is read once, when this method starts, and each emission
     * is checked against it.
     */
    private fun startProductTour() {
        val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return
        val passedProductTour = account.isPassedProductTour

        DrawingManager.getRecentBoardsFlow()?.let { recentBoardsFlow ->
            combine(viewModel.productTourState, recentBoardsFlow) { tourStates, recentBoards ->
                Pair(tourStates, recentBoards)
            }
        }?.collectInLifecycle(viewLifecycleOwner,
                Lifecycle.State.CREATED) { (tourStates, recentBoards) ->
            val isManualTrigger = viewModel.productTourState.value != MainActivityViewModel.ProductTourStates.MANUAL
            // With the tour already passed, only the MANUAL state gets past this check.
            if (passedProductTour && isManualTrigger) return@collectInLifecycle
            if (balloon?.isShowing == true) return@collectInLifecycle

            // DEFAULT qualifies only for an account that has not passed the tour, MANUAL always
            // does, and the balloon shows only when there is at least one recent board.
            val isCanTourStart = tourStates == MainActivityViewModel.ProductTourStates.DEFAULT &&
                    !account.isPassedProductTour
            val isTourStatesAllowed = tourStates == MainActivityViewModel.ProductTourStates.MANUAL ||
                    isCanTourStart
            if (recentBoards.isNotEmpty() && isTourStatesAllowed) {
                // The balloon is anchored to newBoard, so the boards tab is clicked first when
                // another list is shown; performClick runs the same listener as a user tap.
                if (content !is BoardsFragment) { binding?.boardsTab?.performClick() }

                updateBalloonVisibility()
            }
        }
    }

    /**
     * showTutorials true shows the grid and its header; false hides both.
     */
    private fun updateTutorialsVisibility() = binding!!.apply {
        when (!showTutorials) {
            true -> {
                tutorials.isVisible = false
                tutorialHeader.isVisible = false
            }
            false -> {
                tutorials.isVisible = true
                tutorialHeader.isVisible = true
            }
        }
    }

    /**
     * Builds the balloon on first use, then, if it is not already up, logs the start, anchors it
     * under newBoard and binds its two actions. The primary action marks the tour STARTED and
     * creates a session in the current orientation; the secondary finishes scheduler task 7 and
     * clears the state.
     */
    private fun updateBalloonVisibility() {
        if (balloon == null) {
            balloon = BalloonUtil.getBalloon(requireActivity(), BalloonUtil.StepType.CREATE_BOARD_EMPTY)
        }

        balloon?.let {
            if (!it.isShowing) {
                MixpanelService.logEvent("Product Tour Start") {
                    // auto is true unless the state was MANUAL; it is read before the reset below.
                    addParam("auto",
                        viewModel.productTourState.value != MainActivityViewModel.ProductTourStates.MANUAL)
                }

                binding?.newBoard?.showAlignBottom(it)
                it.onPrimaryActionClick(BalloonUtil.StepType.CREATE_BOARD_EMPTY) {
                    viewModel.changeProductTourState(MainActivityViewModel.ProductTourStates.STARTED)
                    val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    sessionTaskExecutor.createSession(CreateBoardOptions(isLandscape),
                        BoardOpenType.ProductTour)
                }
                it.onSecondaryActionClick(BalloonUtil.StepType.CREATE_BOARD_EMPTY) {
                    viewModel.taskScheduler.finishTask(activity as MainActivity, 7)
                    viewModel.changeProductTourState(null)
                }
                // Resetting to null right after showing means later emissions of the combined flow
                // match neither MANUAL nor DEFAULT, and the isShowing check also blocks a second
                // balloon while this one is up.
                viewModel.changeProductTourState(null)
            }
        }
    }

    companion object {
        /**
         * Length joinSession treats as a join code; longer input counts as a session id.
         */
        const val SESSION_CODE_CHARS_COUNT = 5

        fun newInstance(): HomeFragment {
            return HomeFragment()
        }

        /**
         * Only the exact shortcut string stores an OpenType; any other value gives an empty
         * bundle, which initBundleData reads as no shortcut.
         */
        fun newInstance(openFrom: String): HomeFragment {
            val fragment = HomeFragment()
            val arg = Bundle()
            when (openFrom) {
                "arg.open_from.SHORTCUT_JOIN_SESSION" -> {
                    arg.putSerializable("arg.open_from",
                            DashboardFragment.OpenType.SHORTCUT_JOIN_SESSION)
                }
            }
            fragment.arguments = arg
            return fragment
        }
    }
}
