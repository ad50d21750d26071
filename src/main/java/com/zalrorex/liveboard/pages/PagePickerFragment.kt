/*
 * Shows the pages of one board as a vertical list whose selection, additions, copies, deletions
 * and drag-reorders go through SessionTaskExecutor when the board is editable, or only report the
 * chosen page to a Listener when it is view-only. The board id comes from the fragment arguments
 * in onCreate, which also builds the adapter and drag helper. The view is then wired in
 * onViewCreated, and the list is loaded and the task observer registered in onStart. Finished
 * session tasks for the same board come back through sessionTaskObs, which refreshes single pages,
 * moves the selection or re-reads the board's finished state. The host can also push page changes
 * directly through the public methods.
 */
package com.zalrorex.liveboard.pages

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.adapter.PagePickerAdapter
import com.zalrorex.liveboard.adapter.PagePickerAdapter.PagePickerItem
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.CreatePageOptions
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.drawing.PageBackgroundType
import com.zalrorex.liveboard.persistence.AccountPreferences
import com.zalrorex.liveboard.persistence.entity.PageEntity
import com.zalrorex.liveboard.widget.ItemTouchHelperCallback

class PagePickerFragment : Fragment() {
    private lateinit var pagePickerAdapter: PagePickerAdapter
    /**
     * Stays 0 until setBoardData stores the id from the arguments; task results for any other
     * board id are ignored.
     */
    private var boardId: Long = 0
    private lateinit var touchHelper: ItemTouchHelper
    /**
     * Starts true and is replaced by the drawing's finished flag in setBoardData; a missing
     * drawing also counts as view-only.
     */
    private var viewOnly = true
    private lateinit var sessionTaskExecutor: SessionTaskExecutor
    /**
     * Default page limit, replaced by the account preference in onViewCreated; the add button
     * refuses to add once the adapter holds this many items.
     */
    private var maxPageCount = 50
    private var listener: Listener? = null

    // Reacts to finished session tasks that belong to this board
    private val sessionTaskObs: Observer<SessionTaskExecutor.Task> =
        object : Observer<SessionTaskExecutor.Task> {
            override fun onChanged(task: SessionTaskExecutor.Task) {
                // The executor is shared across the application, so tasks from other boards reach
                // this observer too.
                if (task.boardId != boardId) {
                    return
                }
                // Only results equal to 1 are handled; task code 18 refreshes the single page
                // whose number is in returnData.
                if (task.task == 18 && task.result == 1) {
                    pagePickerAdapter.updatePage(task.returnData as Int)
                } else if (task.task == 15 && task.result == 1) {
                    val action: Action =
                        ActionManager.getLastActivePageAction(boardId) ?: return
                    pagePickerAdapter.selectPage(action.getPageNumber())
                } else if (task.task == 4 && task.result == 1) {
                    // Re-reading the board data can flip viewOnly, so the add button, drag helper
                    // and adapter mode are refreshed right after.
                    setBoardData(task.boardId)
                    updateViewState()
                }
            }
        }
    private val adapterListener: PagePickerAdapter.Listener = object : PagePickerAdapter.Listener {
        override fun onSelectPage(number: Int) {
            // In view-only mode a tap only tells the Listener; in edit mode it is recorded as an
            // active-page action, and the selection follows once task 15 reports back.
            if (viewOnly) {
                listener?.onSelectPage(number)
            } else {
                sessionTaskExecutor.addActivePageAction(boardId, number)
            }
        }

        override fun onCopyPage(number: Int) {
            // Copy and delete are ignored entirely in view-only mode, even if the adapter still
            // offers them.
            if (!viewOnly) {
                sessionTaskExecutor.copyPage(boardId, number)
            }
        }


        override fun onDeletePage(number: Int) {
            if (!viewOnly) {
                sessionTaskExecutor.deletePageAndReorder(boardId, number)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener =
            if (parentFragment is Listener) parentFragment as Listener else context as? Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This local shadows the field; setBoardData copies it into the field, and the adapter is
        // built after it so it gets the board's real viewOnly value.
        val boardId: Long = requireArguments().getLong(ARG_DRAWING_ID)
        setBoardData(boardId)
        pagePickerAdapter = PagePickerAdapter(requireContext(), boardId, viewOnly)
        pagePickerAdapter.setListener(adapterListener)
        touchHelper = ItemTouchHelper(object : ItemTouchHelperCallback(
            getContext(),
            pagePickerAdapter
        ) {
            // Persists the page order once a drag has finished
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // Reads the page numbers in their current on-screen order after the drag, for
                // example [4, 1, 2], and sends that whole list as the new order.
                val pageOrder = ArrayList<Int>()
                for (i in pagePickerAdapter.items) {
                    pageOrder.add(i.number)
                }
                sessionTaskExecutor.changePageOrders(boardId, pageOrder)
            }
        })
        val sessionApplication: Application = requireActivity().application
        // Must be assigned in onCreate because the drag callback and the adapter listener both use
        // it later.
        sessionTaskExecutor = SessionTaskExecutor.getInstance(sessionApplication)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_page_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Loads the page limit before the add button can be pressed.
        reloadPref()
        val pageRecycleView: RecyclerView = requireView().findViewById(R.id.pageRecycleView)
        pageRecycleView.setAdapter(pagePickerAdapter)
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        val pageRecycleView2: RecyclerView = requireView().findViewById(R.id.pageRecycleView)
        pageRecycleView2.setLayoutManager(layoutManager)
        val addButton: ImageView = requireView().findViewById(R.id.addPageButton)
        addButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val activity: Activity? = getActivity()
                if (activity != null) {
                    // itemCount is compared against the limit, so with the default of 50 the 50th
                    // page is still allowed and the 51st shows the snackbar.
                    if (pagePickerAdapter.itemCount < maxPageCount) {
                        val order: Int = selectedPageOrder
                        var backgroundType: PageBackgroundType? = PageBackgroundType.NONE
                        // An order of -1 means nothing is selected; then the new page gets no
                        // background and is inserted at position 0.
                        if (order != -1) {
                            val pageNumber: Int = getPageNumber(order)
                            val pageManager = PageManager(activity)
                            val boardPage: PageEntity? =
                                pageManager.getBoardPage(boardId, pageNumber)
                            if (boardPage != null) {
                                backgroundType =
                                    PageBackgroundType.fromString(boardPage.backgroundType)
                            }
                        }
                        // The new page goes right after the selected one: with position 2 selected
                        // it is requested at order 3 and copies that page's background type.
                        val pageOptions: CreatePageOptions = CreatePageOptions(
                            boardId,
                            -1,
                            -1,
                            order + 1,
                            backgroundType
                        )
                        sessionTaskExecutor.addPageAndReorder(pageOptions)
                    } else {
                        Snackbar.make(
                            activity.findViewById<View>(android.R.id.content),
                            R.string.error_pages_limit_reached,
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })
        updateViewState()
    }

    override fun onStart() {
        super.onStart()
        // Reloading on every start picks up changes made while the fragment was stopped, before
        // the observer starts delivering new results.
        reloadPages()
        val sessionApplication: Application = requireActivity().application
        SessionTaskExecutor.getInstance(sessionApplication)
            .addObserver(this, sessionTaskObs, 1)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    val selectedPageOrder: Int
        get() = pagePickerAdapter.getSelectedPagePosition()

    fun getPageNumber(position: Int): Int {
        return (pagePickerAdapter.items.get(position)).number
    }

    fun getPagesCount(): Int {
        return pagePickerAdapter.items.size
    }

    fun addPage(page: PageEntity) {
        var position: Int =
            page.order ?: (pagePickerAdapter.items.size - 1)
        pagePickerAdapter.addPage(position, PagePickerItem(page.number))
        // updateTitle uses requireView, so addPage, removePage and reorderPages may only be called
        // while the view exists.
        updateTitle()
    }

    fun removePage(page: PageEntity) {
        pagePickerAdapter.removePage(page.number)
        updateTitle()
    }

    fun selectPage(number: Int) {
        pagePickerAdapter.selectPage(number)
        val rv: RecyclerView? = requireView().findViewById(R.id.pageRecycleView)
        if (rv != null) {
            val layoutManager = rv.layoutManager
            if (layoutManager != null) {
                // Scrolls so the newly selected page is visible in the list.
                layoutManager.scrollToPosition(pagePickerAdapter.getSelectedPagePosition())
            }
        }
    }

    fun reorderPages(order: List<Int>) {
        var flag = false
        var i = 0
        // Compares the current items index by index with the requested order and stops at the
        // first difference; if every item matches, nothing is rebuilt.
        for (pagePickerItem in pagePickerAdapter.items) {
            if (order.size <= i || order.get(i) != pagePickerItem.number) {
                flag = true
                break
            }
            i++
        }
        if (!flag) {
            return
        }
        val pickerItem: PagePickerItem? = pagePickerAdapter.getActivePageItem()
        // Remembers the active page by number so the selection follows it to its new position; -1
        // matches no page and leaves nothing selected.
        val anInt = if (pickerItem != null) pickerItem.number else -1
        val pagePickerItems = ArrayList<PagePickerItem>()
        var selectedPagePosition = -1
        for (i in order.indices) {
            val item = order.get(i)
            // Example: current items [3, 1, 2] with page 3 active and order [1, 3, 2] rebuild the
            // list as [1, 3, 2] with position 1 selected.
            pagePickerItems.add(PagePickerItem(item))
            if (anInt == item) {
                selectedPagePosition = i
            }
        }
        pagePickerAdapter.setPages(boardId, pagePickerItems, selectedPagePosition)
        updateTitle()
    }

    fun reloadPages() {
        val activeAction: Action? = ActionManager.getLastActivePageAction(boardId)
        val pages: List<PageEntity> = PageManager.getPages(boardId)
        val pagePickerItems = ArrayList<PagePickerItem>()
        // Falls back to the first position when no active-page action matches any page.
        var selectedPosition = 0
        for (i in pages.indices) {
            val page: PageEntity = pages.get(i)
            pagePickerItems.add(PagePickerItem(page.number))
            if (activeAction != null && activeAction.getPageNumber() == page.number) {
                selectedPosition = i
            }
        }
        pagePickerAdapter.setPages(boardId, pagePickerItems, selectedPosition)
        updateTitle()
    }

    private fun updateTitle() {
        val title: TextView? = requireView().findViewById(R.id.title)
        title?.text = context?.getString(R.string.page_picker_title, pagePickerAdapter.itemCount)
    }

    private fun reloadPref() {
        val context: Context = requireContext()
        val prefs: AccountPreferences? = AccountPreferences.current(context)
        // Any missing piece of the preference chain gives the default of 50.
        maxPageCount = prefs?.maxSessionPages?.get(context) ?: 50
    }

    private fun setBoardData(boardId: Long) {
        // Reloads only when the id really changes and the fragment is started; before onStart, the
        // reload in onStart covers it.
        if (this.boardId != boardId) {
            this.boardId = boardId
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                reloadPages()
            }
        }
        val drawing = DrawingManager.getDrawing(boardId)
        viewOnly = drawing?.isFinished ?: true
    }

    private fun updateViewState() {
        val addButton: ImageView = requireView().findViewById(R.id.addPageButton)
        addButton.visibility = if (viewOnly) View.GONE else View.VISIBLE
        if (viewOnly) {
            // Detaching the drag helper in view-only mode disables drag reordering, so clearView
            // never sends a new order.
            touchHelper.attachToRecyclerView(null)
        } else {
            touchHelper.attachToRecyclerView(requireView().findViewById(R.id.pageRecycleView))
        }
        pagePickerAdapter.setViewOnly(requireView().findViewById(R.id.pageRecycleView), viewOnly)
    }

    interface Listener {
        fun onSelectPage(number: Int)
    }

    companion object {
        private const val ARG_DRAWING_ID: String = "arg.drawing_id"

        fun newInstance(boardId: Long): PagePickerFragment {
            val fragment = PagePickerFragment()
            val args = Bundle()
            args.putLong(ARG_DRAWING_ID, boardId)
            fragment.setArguments(args)
            return fragment
        }
    }
}
