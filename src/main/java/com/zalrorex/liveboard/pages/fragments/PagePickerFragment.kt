/*
 * Shows a board's pages in a vertical RecyclerView through PagePickerAdapter and lets the user
 * select, add, copy, delete and drag-reorder them. User actions go to SessionTaskExecutor, and the
 * results come back through sessionTaskObs, which only acts on tasks for this fragment's board.
 * The host can also push page changes in through addPage, removePage, selectPage and reorderPages.
 * The lifecycle sets the call order: onCreate reads the board id from the arguments and builds the
 * adapter and touch helper, onViewCreated binds the list, and onStart reloads the pages and
 * subscribes to task results. viewOnly comes from the board's finished flag, and while joined it
 * is replaced by the page-navigation flag.
 */
package com.zalrorex.liveboard.pages.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.PagePickerAdapter
import com.zalrorex.liveboard.databinding.FragmentPagePickerBinding
import com.zalrorex.liveboard.domain.AccountUIConfigs
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.CreatePageOptions
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.drawing.PageBackgroundType
import com.zalrorex.liveboard.pages.base.BaseFragment
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.isTablet
import com.zalrorex.liveboard.persistence.models.analytic.ChangePageClickSource
import com.zalrorex.liveboard.persistence.models.analytic.CreatePageClickSource
import com.zalrorex.liveboard.persistence.room.entity.PageEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.widget.ItemTouchHelperCallback

import kotlinx.coroutines.flow.combine

class PagePickerFragment : BaseFragment() {
    /**
     * Page selections are forwarded to this listener; onAttach picks the parent fragment or the
     * activity as the implementation.
     */
    interface Listener {
        fun onSelectPage(number: Int)
    }


    internal val boardViewModel: BoardViewModel by activityViewModels()
    internal lateinit var pagePickerAdapter: PagePickerAdapter
    internal lateinit var sessionTaskExecutor: SessionTaskExecutor
    private lateinit var touchHelper: ItemTouchHelper

    private var accountPreferences: AccountPreferences = AccountPreferencesFactory.accountsPreferences
    /**
     * Counts the pages currently held by the adapter, not the pages stored for the board.
     */
    val pagesCount: Int
        get() = pagePickerAdapter.items.size
    val selectedPageOrder: Int
        get() = pagePickerAdapter.selectedPagePosition
    private var listener: Listener? = null

    private var boardId: Long = 0

    /**
     * The binding is reset to null when the view is destroyed, so helpers that use binding?. do
     * nothing while there is no view.
     */
    private var binding: FragmentPagePickerBinding? by setNullOnDestroyView()

    private var viewOnly: Boolean = true

    /**
     * Results for other boards are dropped, so a shared executor can serve several boards without
     * crossing updates.
     */
    private val sessionTaskObs = Observer<SessionTaskExecutor.Task> { task ->
        if (task.boardId != boardId) {
            return@Observer
        }

        when (task.task) {
            // Task code 18 refreshes one row, 15 re-selects the page from the last active-page
            // action, and 4 re-reads the board data and toggles editing; each acts only when
            // result is 1.
            18 -> {
                if (task.result == 1) {
                    val pageNumber = task.returnData as Int
                    pagePickerAdapter.updatePage(pageNumber)
                }
            }
            15 -> {
                if (task.result == 1) {
                    val action = ActionManager.getLastActivePageAction(boardId)
                    if (action != null) {
                        pagePickerAdapter.selectPage(action.pageNumber!!)
                    }
                }
            }
            4 -> {
                if (task.result == 1) {
                    setBoardData(task.boardId)
                    updateViewState()
                }
            }
        }
    }

    /**
     * Turns an adapter position into a page number; the position must be within the bounds of
     * items.
     */
    fun getPageNumber(position: Int): Int {
        return pagePickerAdapter.items[position].number
    }

    private val adapterListener = object : PagePickerAdapter.Listener {
        // Acts only when editable and when the board has a server id; the click is logged before
        // the page limit is checked.
        override fun onCopyPage(number: Int) {
            if (!viewOnly) {
                DrawingManager.getBoard(boardId)?.serverId?.let { sessionId ->
                    MixpanelService.logEvent("Copy Board Page Button Click") {
                        addParam("sessionId", sessionId)
                        addParam("pageCount", pagesCount)
                    }
                    val notAllowReason = canAddPage()
                    if (notAllowReason == null) {
                        // Even when the limit allows it, a non-owner's copy request is silently
                        // ignored.
                        if (boardViewModel.isOwner()) {
                            //only owner can copy pages
                            sessionTaskExecutor.copyPage(boardId, number);
                        }
                    } else {
                        // Without a message from the limit check, a refused copy is only logged
                        // and nothing is shown.
                        MixpanelService.logEvent("Create Page above Limit")
                        notAllowReason.msg?.let {
                            this@PagePickerFragment.showSnackbar(
                                it
                            )
                        }
                    }
                }
            }
        }

        override fun onSelectPage(number: Int) {
            // The host is told about the selection even in view-only mode, but the active-page
            // action is recorded only when editable.
            listener?.onSelectPage(number)
            if (!viewOnly) {
                sessionTaskExecutor.addActivePageAction(boardId, number)
                DrawingManager.getBoard(boardId)?.let { board ->
                    MixpanelService.logEvent("Change Page Click") {
                        addParam("own", boardViewModel.isOwner())
                        addParam("sessionId", board.serverId)
                        addParam("source", ChangePageClickSource.PAGE_PICKER.value)
                        addParam("pageCount", pagesCount)
                    }
                }
            }
        }

        override fun onDeletePage(number: Int) {
            if (!viewOnly) {
                MixpanelService.logEvent("Delete Board Page Button Click") {
                    addParam("sessionId", boardViewModel.board.serverId)
                    addParam("pageCount", pagesCount)
                }
                // Deletion and renumbering are left to the executor; the list updates later
                // through removePage or a reload.
                sessionTaskExecutor.deletePageAndReorder(boardId, number);
            }
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements Listener is chosen before the activity.
        listener = when {
            parentFragment is Listener -> parentFragment as Listener
            context is Listener -> context
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // This local shadows the field, which setBoardData then assigns. Its reload check fails
        // here because the fragment is not yet started, so the adapter is not needed before it
        // exists.
        val boardId = args.getLong(ARG_DRAWING_ID)
        setBoardData(boardId)
        val context = requireContext()
        pagePickerAdapter = PagePickerAdapter(
            context,
            boardId,
            viewOnly
        ).apply {
            listener = adapterListener
        }

        // clearView runs after a drag or swipe on a row ends. It sends the whole current list of
        // page numbers as the new order, even if nothing moved.
        touchHelper = ItemTouchHelper(object : ItemTouchHelperCallback(context, pagePickerAdapter) {
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)

                val reorderedPages = mutableListOf<Int>()
                pagePickerAdapter.items.forEach { i ->
                    reorderedPages.add(i.number)
                }
                sessionTaskExecutor.changePageOrders(boardId, reorderedPages)
            }
        })
        // Only read later by callbacks and observers, so assigning it after the touch helper is
        // fine.
        sessionTaskExecutor = SessionTaskExecutor.getInstance(requireActivity().application)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentPagePickerBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The list must be set up before updateViewState, which attaches the touch helper to
        // pagesList.
        initPagesList()
        initClickListeners()
        updateViewState()
        updateUi()
    }

    override fun onStart() {
        super.onStart()
        // Reloading before subscribing makes the list current before task results start to arrive.
        reloadPages()
        SessionTaskExecutor.getInstance(requireActivity().application)
            .addObserver(this, sessionTaskObs)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun initPagesList() = binding?.apply {
        pagesList.adapter = pagePickerAdapter
        pagesList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
    }

    private fun initClickListeners() = binding?.apply {

        closeButton.setOnClickListener {
            boardViewModel.closePagePicker()
        }

        // activity is null once detached, and addPage then does nothing.
        addPageButton.apply {
            setOnClickListener { addPage(activity, CreatePageClickSource.PAGE_PICKER) }
        }
    }

    fun addPage(page: PageEntity) {
        // A page without an order is put at index size - 1, for example index 4 when five pages
        // are shown.
        val order = page.order ?: (pagePickerAdapter.items.size - 1)
        pagePickerAdapter.addPage(order, PagePickerAdapter.PagePickerItem(page.number))
        updateTitle()
        updateWarningNotification()
    }

    /**
     * The new page goes right after the selected one and takes that page's background type and
     * color. With position 2 selected it is created at order 3; with no selection (-1) it goes to
     * order 0 with background NONE and no color.
     */
    fun addPage(context: Context?, createPageSource: CreatePageClickSource){
        if (context != null){
            val notAllowReason = canAddPage()
            // The click is logged whether or not the limit allows the new page.
            MixpanelService.logEvent("Create Board Page Button Click") {
                addParam("source", createPageSource.value)
                addParam("sessionId", boardViewModel.board.serverId)
                addParam("pageCount", pagesCount)
            }

            if (notAllowReason == null) {
                val currentPosition = selectedPageOrder
                var currentPageBackgroundType = PageBackgroundType.NONE
                var currentBackgroundColor: String? = null

                if (currentPosition != -1) {
                    val currentPageNumber = getPageNumber(currentPosition)
                    val currentPage = PageManager(context)
                        .getBoardPage(boardId, currentPageNumber)
                    if (currentPage != null) {
                        currentPageBackgroundType =
                            PageBackgroundType.fromString(currentPage.backgroundType)
                        currentBackgroundColor = currentPage.color
                    }
                }

                sessionTaskExecutor.addPageAndReorder(
                    CreatePageOptions(
                        boardId = boardId,
                        order = currentPosition + 1,
                        backgroundType = currentPageBackgroundType,
                        color = currentBackgroundColor
                    )
                );
            } else {
                MixpanelService.logEvent("Create Page above Limit")
                notAllowReason.msg?.let { showSnackbar(it) }
            }
        }
    }

    private fun updateViewState() = binding?.apply {
        // In view-only mode the add button is hidden and passing null detaches the touch helper,
        // so rows cannot be dragged.
        addPageButton.visibility = if (viewOnly) {
            View.GONE
        } else {
            View.VISIBLE
        }

        if (viewOnly) {
            touchHelper.attachToRecyclerView(null)
        } else
            touchHelper.attachToRecyclerView(pagesList)

        pagePickerAdapter.setViewOnly(
            pagesList, viewOnly
        )
    }

    private fun updateWarningNotification() = binding?.warningNotification?.apply {
        // Whether the warning shows depends on the page count and the board; the text names the
        // account's page maximum, or 50 when there is no account or value.
        val show = AccountUIConfigs.shouldShowPageLimitWarning(
            pagePickerAdapter.itemCount, boardViewModel.board
        )
        visibility = if (show) View.VISIBLE else View.GONE

        val account = accountPreferences.getCurrentAccount()
        val maxPageNumber = account?.maxSessionPages ?: 50

        setStartIcon(R.drawable.ic_information_fill)
        setTitle(getString(R.string.warning_max_pages_count, maxPageNumber))
        hideSubTitle()
        hideNotificationButton()
    }

    fun removePage(page: PageEntity) {
        pagePickerAdapter.removePage(page.number)
        updateTitle()
        updateWarningNotification()
    }

    fun selectPage(number: Int) {
        pagePickerAdapter.selectPage(number)
        // Scrolls to the position the adapter reports after selecting, so the page is visible.
        binding?.pagesList?.layoutManager?.scrollToPosition(pagePickerAdapter.selectedPagePosition)
    }

    /**
     * Compares the shown numbers with order index by index. At the first mismatch, or when order
     * is shorter, it rebuilds the whole list and keeps the active page by number. For example,
     * items [1,2,3] with order [1,3,2] differ at index 1; with page 2 active it ends up at index
     * 2. If the active page is missing from order, activeIndex stays -1. If order only adds pages
     * after a matching prefix, nothing changes.
     */
    fun reorderPages(order: List<Int>) {
        pagePickerAdapter.apply {
            var index = 0
            for (item in items) {
                if (order.size <= index || order[index]!=item.number) {
                    var activeNumber = -1
                    getActivePageItem()?.let {
                        activeNumber = it.number
                    }
                    var activeIndex = -1
                    val list = mutableListOf<PagePickerAdapter.PagePickerItem>().apply {
                        // index is reused and reset here; this is harmless because the outer loop
                        // breaks right after.
                        index = 0
                        for (i in order){
                            add(PagePickerAdapter.PagePickerItem(i))
                            if (activeNumber == i )
                                activeIndex = index

                            index++
                        }
                    }
                    setPages(this@PagePickerFragment.boardId, list, activeIndex)

                    updateTitle()
                    updateWarningNotification()
                    break
                }
                index++
            }
        }
    }

    fun reloadPages() {
        val lastActivePageAction = ActionManager.getLastActivePageAction(boardId)
        val pageEntities = PageManager.getPages(boardId)
        val pageItems = mutableListOf<PagePickerAdapter.PagePickerItem>()
        // Position 0 is the default when no active-page action matches any page.
        var activePositionEntity = 0
        val participantActivePageNumber = boardViewModel.participantActivePageNumber.value
        val participantDrivePageOn =  boardViewModel.isPageNavigationEnabled.value

        for ((index, pageEntity) in pageEntities.withIndex()) {
            pageItems.add(
                PagePickerAdapter.PagePickerItem(pageEntity.number)
            )
            if (lastActivePageAction != null && lastActivePageAction.pageNumber != null && lastActivePageAction.pageNumber == pageEntity.number)
                activePositionEntity = index
        }

        // When page navigation is on and a participant page (>= 0) is known, it overrides the last
        // action. For pages [3,7,9] with participant page 9, position 2 is selected.
        if (participantActivePageNumber >= 0 && participantDrivePageOn){
            for ((index, pageEntity) in pageEntities.withIndex()) {
                if (participantActivePageNumber == pageEntity.number)
                    activePositionEntity = index
            }
        }


        pagePickerAdapter.setPages(
            boardId,
            pageItems,
            activePositionEntity
        )

        updateTitle()
        updateWarningNotification()
    }

    private fun updateTitle() = binding?.apply {
        // Yields a null title when detached, so the count is shown only while attached.
        title.text = getContext()?.getString(R.string.page_picker_title, pagePickerAdapter.itemCount)
    }

    private fun setBoardData(boardId: Long) {
        // The board data is reloaded only when the board id really changes and the fragment is
        // already started; earlier states rely on onStart to load.
        if (this.boardId != boardId) {
            this.boardId = boardId

            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                reloadPages()
            }
        }

        val board = DrawingManager.getBoard(boardId)
        // An unknown board is treated like a finished one, so it is view-only.
        viewOnly = board?.isFinished ?: true
    }

    private fun updateUi() {
        AppCompatResources.getDrawable(
            requireContext(),
            if (requireActivity().isTablet()) R.drawable.ic_back else R.drawable.ic_next
        )?.let { closeIcon ->
            binding?.closeButton?.setIconImage(closeIcon)
        }


        // Emits a new pair whenever either the board state or the navigation flag changes.
        val uiStateFlow =
            combine(
                boardViewModel.boardUiState, boardViewModel.isPageNavigationEnabled
            ) { state, isEnabled ->

                Pair(
                    state, isEnabled
                )
            }

        uiStateFlow.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { state ->
            val boardState = state.first
            val isEnabled = state.second
            // Only the joined states change editability; here viewOnly simply follows the
            // navigation flag, and other states keep the current value.
            if (boardState == BoardViewModel.BoardState.JOINED || boardState == BoardViewModel.BoardState.JOINED_CAN_DRAW) {
                viewOnly = isEnabled
                updateViewState()
            }
        }
    }

    /**
     * Returns null when a page may be added; otherwise it returns a reason whose msg may be null.
     */
    private fun canAddPage() =
        AccountUIConfigs.canAddSessionPage(pagePickerAdapter.itemCount, boardViewModel.board)

    private fun requireBinding() = requireNotNull(binding)

    companion object {
        private const val ARG_DRAWING_ID = "arg.drawing_id"

        // The board id is passed through the arguments Bundle and read in onCreate with
        // requireArguments.
        fun newInstance(
            boardId: Long
        ): PagePickerFragment {
            val args = Bundle()
            args.putLong(ARG_DRAWING_ID, boardId)
            return PagePickerFragment().apply {
                arguments = args
            }
        }
    }
}
