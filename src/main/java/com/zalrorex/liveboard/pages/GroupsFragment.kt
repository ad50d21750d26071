/*
 * Shows the current account's own and joined groups in a grid, filtered by a search query and
 * ordered by a sort type that is saved in preferences. Every refresh goes through reloadContent,
 * which reads the current account, asks GroupContactManager for both lists and hands them to
 * GroupAdapter. Refreshes are triggered by onStart, the sync and account task observers, the sort
 * menu and a delayed search. Taps in the adapter open a group through MainActivity or open the
 * rename and delete dialogs, whose callbacks come back here and go to SyncTaskExecutor. A floating
 * options menu, tracked by fabOptionsOpen, offers creating a group or joining a session, depending
 * on what the account allows.
 */
package com.zalrorex.liveboard.pages

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.GroupAdapter
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.persistence.AccountPreferences
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.persistence.data.GroupMetaFull
import com.zalrorex.liveboard.persistence.data.GroupSortType
import com.zalrorex.liveboard.persistence.entity.DrawingEntity
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.KeyboardUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.NetworkUtil
import com.zalrorex.liveboard.widget.FloatingMenu
import com.zalrorex.liveboard.widget.FloatingMenuItem
import com.zalrorex.liveboard.widget.PaddingItemDecoration

/**
 * Results from the rename and delete dialogs arrive through onEditGroup and onDeleteGroup, which
 * both check connectivity before handing off to syncTaskExecutor.
 */
class GroupsFragment : Fragment(), EditGroupDialog.Listener,
    DeleteGroupDialog.Listener {

    companion object {
        /**
         * Delay between a change to the search text and the reload it schedules in onSearch.
         */
        private const val SEARCH_DELAY_MILLIS = 300L

        @JvmStatic
        fun newInstance(): GroupsFragment =
            GroupsFragment()
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * onSearch uses it only to run reloads after a delay.
     */
    private val handler: Handler =
        Handler()
    /**
     * Set to the hosting context in onAttach, which throws ClassCastException if the host does not
     * implement ProgressHandler, and cleared to null in onDetach.
     */
    private var progressHandler: ProgressHandler? = null
    /**
     * Created once in onCreate; because the instance is retained, the same adapter is attached
     * again to each new RecyclerView that initRecyclerView builds.
     */
    private lateinit var allGroupAdapter: GroupAdapter
    /**
     * Assigned in initRecyclerView, so animateNewGroupAppending, which reads it, returns early
     * when there is no view.
     */
    private lateinit var allGroupLayoutManager: GridLayoutManager
    /**
     * Stays null until the first onStart, so calls made through ?. before then do nothing.
     */
    private var syncTaskExecutor: SyncTaskExecutor? = null

    /**
     * True only between showFabOptions and the next hideFabOptions; the options button and
     * updateFabOptions both read it to decide what to do.
     */
    private var fabOptionsOpen: Boolean = false
    /**
     * Latest search text, null until the user types; both group queries in reloadContent and
     * animateNewGroupAppending receive it.
     */
    private var searchParam: String? = null
    /**
     * Default only; onCreate overwrites it with the saved preference before the toolbar checks the
     * matching menu item.
     */
    private var sortType: GroupSortType =
        GroupSortType.CREATED_DATE

    override fun onAttach(context: Context) {
        super.onAttach(context)
        progressHandler = context as ProgressHandler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps searchParam, sortType and the adapter across configuration
        // changes; onCreate is not called again then, while onCreateView and onViewCreated rebuild
        // the views.
        retainInstance = true

        // context!! is safe to rely on here because onCreate runs after onAttach.
        allGroupAdapter = GroupAdapter(context!!)
            .apply {
                this.setListener(object :
                    GroupAdapter.Listener {
                    override fun onOpenGroup(groupId: String?, groupName: String?) {
                        // If the fragment is no longer attached to an activity, the tap is
                        // ignored.
                        val activity =
                            this@GroupsFragment.activity ?: return
                        // The keyboard, possibly opened by the search field, is hidden before
                        // navigating away.
                        if (this@GroupsFragment.view != null &&
                            KeyboardUtils.isKeyboardShown(this@GroupsFragment.view)
                        ) {
                            KeyboardUtils.hideKeyboard(
                                requireContext(),
                                this@GroupsFragment.view
                            )
                        }
                        // A group is opened by id only when both id and name are present;
                        // otherwise null is passed, which the log labels as the default group.
                        if (groupId != null && groupName != null) {
                            LogUtils.log(
                                "Open group. id: $groupId",
                                GroupsFragment::class.java
                            )
                            (activity as MainActivity)
                                .openGroup(groupId)
                        } else {
                            LogUtils.log(
                                "Open default group",
                                GroupsFragment::class.java
                            )
                            (activity as MainActivity)
                                .openGroup(null)
                        }
                    }

                    // An empty group (drawing count 0) is deleted right away with deleteBoards
                    // true and no dialog; any other count shows DeleteGroupDialog so the user can
                    // choose, and the choice returns through onDeleteGroup(groupId, deleteBoards).
                    override fun onDeleteGroup(groupId: String) {
                        val count =
                            DrawingManager.getGroupDrawingCount(groupId)
                        if (count == 0L) {
                            AnalyticsUtils.logEvent("group_delete_ok", "group_id", groupId)

                            syncTaskExecutor?.deleteGroup(groupId, true)
                            return
                        }

                        DeleteGroupDialog.newInstance(groupId)
                            .show(childFragmentManager, EditGroupDialog::class.java.simpleName)
                    }

                    override fun onRenameGroup(groupId: String) {
                        // The !! throws if the adapter reports an id that GroupContactManager no
                        // longer finds.
                        val group = GroupContactManager.getGroup(groupId)!!
                        EditGroupDialog.newInstance(group.serverId, group.name)
                            .show(childFragmentManager, EditGroupDialog::class.java.simpleName)
                    }
                })
            }


        // valueOf throws IllegalArgumentException for a string that is not a constant name;
        // sortItemClickListener always stores .name, so values it writes read back correctly.
        sortType = GroupSortType.valueOf(
            GeneralPreferences.GROUP_SORT_TYPE.get(requireContext())
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // On API 23 and later this gives dark status bar icons; the assignment replaces every
        // other systemUiVisibility flag rather than adding to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireActivity().window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_groups, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initToolbar reads sortType set in onCreate; the FAB listeners are installed before
        // updateFabOptions adjusts which items may show.
        initToolbar()
        initRecyclerView()
        initFabOptions()


        // With a connection the refresh is handed to the sync executor and the spinner stays on
        // until syncTaskObs turns it off; offline, the spinner is stopped right away with a short
        // Snackbar, because no task is started.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRevealLayout)
            ?.setOnRefreshListener(object :
                SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    if (context != null) {
                        if (NetworkUtil.hasConnection(context!!)) {
                            if (syncTaskExecutor != null) {
                                syncTaskExecutor!!.syncGroupsContacts()
                            }
                        } else {
                            Snackbar.make(requireView(), R.string.error_no_connection, -1)
                                .show()
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRevealLayout)
                                .setRefreshing(false)
                        }
                    }
                }
            })
        // Runs after initFabOptions so the menu items already exist when their visibility is set
        // from the account's permissions.
        updateFabOptions()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start; the fragment itself is passed as the first argument to addObserver
        // along with syncTaskObs.
        syncTaskExecutor = SyncTaskExecutor.getInstance(
            requireContext()
                .applicationContext
                    as LiveBoardApplication
        )
            .apply {
                addObserver(
                    this@GroupsFragment, syncTaskObs,
                    5
                )
            }
        // Registers accountTaskObs the same way, so account changes can refresh the FAB options
        // and the list.
        AccountTaskExecutor.getInstance(
            requireContext()
                .applicationContext as LiveBoardApplication
        )
            .addObserver(
                this, accountTaskObs,
                16
            )

        // Reloads on each start so the list reflects changes made while the fragment was stopped.
        reloadContent()
    }

    override fun onDetach() {
        super.onDetach()
        progressHandler = null
    }

    /**
     * Called by EditGroupDialog; when offline a Snackbar is shown and no rename is requested.
     */
    override fun onEditGroup(groupId: String, name: String) {
        if (!hasConnectionOrShowToast()) {
            return
        }
        syncTaskExecutor?.renameGroup(groupId, name)
    }

    /**
     * Called by DeleteGroupDialog with the user's choice about the group's boards; offline it only
     * shows a Snackbar.
     */
    override fun onDeleteGroup(groupId: String, deleteBoards: Boolean) {
        if (!hasConnectionOrShowToast()) {
            return
        }
        syncTaskExecutor?.deleteGroup(groupId, deleteBoards)
    }

    /**
     * Replaces the whole adapter content with no scrolling or animation; returns silently when
     * detached. The account may be null, since createGroupButton checks it for null, and it is
     * passed on as is.
     */
    fun reloadContent() {
        val ctx = context ?: return

        val account = GeneralPreferences.CURRENT_ACCOUNT.get(ctx)
        val myGroups: List<GroupMetaFull> =
            GroupContactManager.getMyGroups(account, sortType, searchParam)
        val joinedGroup: List<GroupMetaFull> =
            GroupContactManager.getJoinedGroups(account, sortType, searchParam)
        allGroupAdapter.submitList(myGroups, joinedGroup, account)
    }

    /**
     * Builds the same two lists as reloadContent but finds the new group's index first; if that
     * row is off screen, the list scrolls there and only then receives the new items, otherwise
     * the items are submitted at once.
     */
    fun animateNewGroupAppending(groupServerId: String) {
        val ctx = context ?: return
        if (view == null) {
            return
        }

        val account = GeneralPreferences.CURRENT_ACCOUNT.get(ctx)
        val myGroups: List<GroupMetaFull> =
            GroupContactManager.getMyGroups(account, sortType, searchParam)
        val joinedGroup: List<GroupMetaFull> =
            GroupContactManager.getJoinedGroups(account, sortType, searchParam)


        // Calculate the position of the new group in the list.
        val newGroups =
            allGroupAdapter.convertToItems(myGroups, joinedGroup, account)
        // Stays -1 when no GroupItem matches, for example when the search filters the new group
        // out, which leads to the immediate-submit branch.
        var newGroupPosition = -1
        for (i in newGroups.indices) {
            val groupItem = newGroups[i]
            // Only GroupItem entries carry group ids; other item kinds are skipped.
            // TextUtils.equals also treats two nulls as equal.
            if (groupItem is GroupAdapter.GroupItem && TextUtils.equals(
                    groupItem.id, groupServerId
                )
            ) {
                newGroupPosition = i
                break
            }
        }

        // Both calls return RecyclerView.NO_POSITION (-1) when no row is fully visible.
        val firstVisibleItemIndex =
            allGroupLayoutManager.findFirstCompletelyVisibleItemPosition()
        val lastVisibleItemIndex =
            allGroupLayoutManager.findLastCompletelyVisibleItemPosition()
        // Scrolling happens only when the group was found, the list is not already showing its
        // last item, and the index is outside the fully visible range. Example: 20 items, rows 0
        // to 5 visible, new group at 10, so it scrolls.
        if (newGroupPosition >= 0 &&
            lastVisibleItemIndex < allGroupAdapter.itemCount - 1 &&
            (newGroupPosition < firstVisibleItemIndex ||
                    newGroupPosition > lastVisibleItemIndex)
        ) {
            // When scrolling down, go a little past the new group, but not beyond the last item.
            if (newGroupPosition > lastVisibleItemIndex) {
                // Example: visible 0 to 5 and new index 10 gives a target of 12, so the group ends
                // up above the bottom edge instead of on it.
                newGroupPosition += 2
            }
            // itemCount is still the old list's count here; with 20 items a target of 20 is
            // clamped to 19.
            if (newGroupPosition >= allGroupAdapter.itemCount) {
                newGroupPosition = allGroupAdapter.itemCount - 1
            }
            requireView().findViewById<RecyclerView>(R.id.groupRecyclerView)
                .smoothScrollToPosition(newGroupPosition)
            // The listener removes itself on the first idle state and then submits the new list,
            // so the new row appears after the scroll ends rather than during it.
            requireView().findViewById<RecyclerView>(R.id.groupRecyclerView)
                .addOnScrollListener(object :
                    RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(
                        recyclerView: RecyclerView,
                        newState: Int
                    ) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            requireView().findViewById<RecyclerView>(R.id.groupRecyclerView)
                                .removeOnScrollListener(this)
                            allGroupAdapter.submitList(newGroups)
                        }
                    }
                })
        } else {
            allGroupAdapter.submitList(newGroups)
        }
    }

    /**
     * The query is stored at once and read by reloadContent when the delayed call runs, so each
     * call uses the text current at that moment; every change posts its own callback.
     */
    private fun onSearch(searchParam: String?) {
        this.searchParam = searchParam
        handler.postDelayed(
            {
                reloadContent()
            },
            SEARCH_DELAY_MILLIS
        )
    }

    // Result codes: 0 started, 1 success, 2 error.
    private val syncTaskObs: Observer<SyncTaskExecutor.Task> =
        object : Observer<SyncTaskExecutor.Task> {
            // Task ids other than 16 and 17 are handled first and always return: 14 with success
            // animates the new group, 15 drives the refresh spinner by result code, 6 with success
            // reloads, and any other id is ignored. For 16 and 17 only success reloads, and 17
            // also checks the live session.
            override fun onChanged(task: SyncTaskExecutor.Task) {
                if (task.task != 17 && task.task != 16) {
                    if (task.task == 14) {
                        if (task.result == 1) {
                            // A fresh Handler on the current looper defers the animation until
                            // this callback returns; task.data must be a String here or the cast
                            // throws.
                            Handler().post {
                                animateNewGroupAppending(task.data as String)
                            }
                        }
                        return
                    } else if (task.task == 15) {
                        // Result 0 turns the spinner on, 1 turns it off and reloads, and 2 turns
                        // it off and shows the task's error message or a generic one.
                        if (task.result == 0) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRevealLayout)
                                .setRefreshing(true)
                        } else if (task.result == 1) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRevealLayout)
                                .setRefreshing(false)
                            reloadContent()
                        } else if (task.result == 2) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRevealLayout)
                                .setRefreshing(false)
                            Snackbar.make(
                                requireView(),
                                task.errorMsgRes ?: R.string.error_unknown,
                                -1
                            )
                                .show()
                        }
                        return
                    } else if (task.task == 6) {
                        if (task.result == 1) {
                            reloadContent()
                        }
                    }
                    return
                }
                if (task.result == 1) {
                    if (task.task == 17) {
                        val sessionInstance: SessionTaskExecutor =
                                SessionTaskExecutor.getInstance(
                                    requireActivity().getApplication() as LiveBoardApplication
                                )

                        // If a session is connected to a board (id other than 0) whose drawing is
                        // gone or marked deleted locally, the session is disconnected before the
                        // list reloads.
                        if (sessionInstance.isSessionConnected) {
                            val sessionBoardId: Long = sessionInstance.sessionBoardId

                            if (sessionBoardId != 0L) {
                                val drawing: DrawingEntity? =
                                    DrawingManager.getDrawing(sessionBoardId)

                                if (drawing == null || drawing.isMarkedDeleted) {
                                    sessionInstance.disconnectFromSession()
                                }
                            }
                        }
                    }

                    reloadContent()

                }
            }
        }

    private val accountTaskObs: Observer<AccountTaskExecutor.Task> =
        object : Observer<AccountTaskExecutor.Task> {
            // Task 10 or 3 with success can change the account or its permissions, so the FAB
            // items and the group list are both rebuilt.
            override fun onChanged(task: AccountTaskExecutor.Task) {
                if ((task.task == 10
                            || task.task == 3)
                    && task.result == 1
                ) {
                    updateFabOptions()
                    reloadContent()
                }
            }
        }

    /**
     * Inflates the toolbar menu, routes all four sort items to one listener, checks the item for
     * the current sortType, and wires search, status bar color and the navigation icon.
     */
    private fun initToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .inflateMenu(R.menu.groups_menu)

        val sortItemByCreateDate: MenuItem =
            requireView().findViewById<Toolbar>(R.id.toolbar)
                .menu.findItem(R.id.itemSortByCreateDate)
        val sortItemByUpdatedDate: MenuItem =
            requireView().findViewById<Toolbar>(R.id.toolbar)
                .menu.findItem(R.id.itemSortByUpdatedDate)
        val sortItemByAlphabeticalAsc: MenuItem =
            requireView().findViewById<Toolbar>(R.id.toolbar)
                .menu.findItem(R.id.itemSortByAlphabeticalAsc)
        val sortItemByAlphabeticalDesc: MenuItem =
            requireView().findViewById<Toolbar>(R.id.toolbar)
                .menu.findItem(R.id.itemSortByAlphabeticalDesc)
        sortItemByCreateDate.onMenuItemClickListener = sortItemClickListener
        sortItemByUpdatedDate.onMenuItemClickListener = sortItemClickListener
        sortItemByAlphabeticalAsc.onMenuItemClickListener = sortItemClickListener
        sortItemByAlphabeticalDesc.onMenuItemClickListener = sortItemClickListener

        when (sortType) {
            GroupSortType.CREATED_DATE -> sortItemByCreateDate.isChecked = true
            GroupSortType.UPDATED_DATE -> sortItemByUpdatedDate.isChecked = true
            GroupSortType.ALPHABETICAL_ASC -> sortItemByAlphabeticalAsc.isChecked = true
            GroupSortType.ALPHABETICAL_DESC -> sortItemByAlphabeticalDesc.isChecked = true
        }

        val searchMenuItem: MenuItem =
            requireView().findViewById<Toolbar>(R.id.toolbar)
                .menu.findItem(R.id.action_search)
        // The cast throws if the search item's action view is not an appcompat SearchView.
        val searchView: SearchView = searchMenuItem.actionView as SearchView
        searchMenuItem.setOnActionExpandListener(object :
            MenuItem.OnActionExpandListener {
            // Returning true lets the expand and collapse actually happen; the callbacks only log
            // analytics.
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                AnalyticsUtils.logEvent("groups_search_open")
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                AnalyticsUtils.logEvent("groups_search_close")
                return true
            }
        })
        searchView.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            // Each keystroke goes to onSearch; returning false leaves the SearchView's default
            // handling in place.
            override fun onQueryTextChange(newText: String?): Boolean {
                onSearch(newText)
                return false
            }

            // Submitting does nothing extra here; returning false lets the SearchView perform its
            // default action.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })

        // Status bar color can only be set on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity?.window?.let {
                it.statusBarColor =
                    resources.getColor(R.color.colorPrimaryDark)
            }
        }

        // The navigation icon opens the drawer; the activity is cast to MainActivity and the cast
        // throws for any other host.
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    activity?.let {
                        (it as MainActivity).openDrawer()
                    }
                }
            })
    }

    /**
     * Columns: phone portrait 1, phone landscape 2, tablet portrait 2, tablet landscape 3.
     */
    private fun initRecyclerView() {
        var spanCount: Int =
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1
        if (resources.getBoolean(R.bool.isTablet)) {
            spanCount++
        }

        allGroupLayoutManager = GridLayoutManager(
            context,
            spanCount
        )
            .apply {
                val spanSizeLookup: GridLayoutManager.SpanSizeLookup =
                    object : GridLayoutManager.SpanSizeLookup() {
                        // Rows of view type 1 take all spanCount columns, so with 3 columns they
                        // fill a full row while group cards each take one column.
                        override fun getSpanSize(position: Int): Int {
                            // View type 1 takes the full row width.
                            return if (allGroupAdapter.getItemViewType(position) == 1) spanCount else 1
                        }
                    }
                this.setSpanSizeLookup(spanSizeLookup)
            }


        requireView().findViewById<RecyclerView>(R.id.groupRecyclerView)
            .apply {
                this.setAdapter(allGroupAdapter)
                this.setLayoutManager(allGroupLayoutManager)
                // Converts 4 dp to pixels and truncates; on a screen with density 2.0 this gives 8
                // px.
                val spacing: Int = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 4.0f,
                    resources.displayMetrics
                )
                    .toInt()
                this.addItemDecoration(PaddingItemDecoration(spacing))
            }
    }

    /**
     * Wires the overlay and the options button to close or toggle the menu, and the two menu items
     * to open the join and create dialogs.
     */
    private fun initFabOptions() {
        requireView().findViewById<FrameLayout>(R.id.optionsButtonOverlay)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    hideFabOptions()
                }
            })
        requireView().findViewById<FloatingMenu>(R.id.optionsMenu)
            .setOptionsButtonClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (fabOptionsOpen) {
                        hideFabOptions()
                    } else {
                        showFabOptions(true)
                    }
                }
            })
        requireView().findViewById<FloatingMenuItem>(R.id.joinBoardButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // getFragmentManager returns the manager that holds this fragment, or null
                    // when there is none, in which case the click does nothing.
                    val fragmentManager: FragmentManager? =
                        getFragmentManager()
                    if (fragmentManager != null) {
                        LogUtils.log(
                            "Join session button clicked",
                            GroupsFragment::class.java
                        )
                        AnalyticsUtils.logEvent("groups_join_session")
                        hideFabOptions()

                        JoinDialog
                            .newInstance()
                            .show(fragmentManager, JoinDialog::class.java.simpleName)
                    }
                }
            })
        requireView().findViewById<FloatingMenuItem>(R.id.createGroupButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Returns without any action when detached or when there is no fragment
                    // manager.
                    val ctx: Context = context ?: return
                    val fragmentManager: FragmentManager =
                        getFragmentManager() ?: return

                    LogUtils.log(
                        "Create group button clicked",
                        GroupsFragment::class.java
                    )
                    AnalyticsUtils.logEvent("groups_group_create")
                    hideFabOptions()

                    val account: String? =
                        GeneralPreferences.CURRENT_ACCOUNT.get(ctx)
                    // Creating a group needs a current account; without one only an alert is
                    // shown.
                    if (account != null) {
                        CreateGroupDialog.newInstance()
                            .show(fragmentManager, CreateGroupDialog::class.java.simpleName)
                        return
                    }

                    AlertDialog.Builder(ctx)
                        .setMessage(R.string.error_need_account_to_create_group)
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show()
                }
            })
    }

    /**
     * Each branch checks the tapped item, saves the type's name for onCreate to read back, updates
     * sortType and reloads. Property initializers run at construction, so this listener exists
     * before initToolbar uses it.
     */
    private val sortItemClickListener: MenuItem.OnMenuItemClickListener =
        object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                // A null item is not handled, so false is returned.
                if (item == null) {
                    return false
                }

                // When detached the click is not consumed.
                val ctx: Context = context ?: return false
                return when (item.itemId) {
                    R.id.itemSortByCreateDate -> {
                        LogUtils.log(
                            "Sort by created date click",
                            GroupContentFragment::class.java
                        )
                        item.isChecked = true
                        GeneralPreferences.GROUP_SORT_TYPE.set(
                            ctx, GroupSortType.CREATED_DATE.name
                        )
                        sortType = GroupSortType.CREATED_DATE
                        reloadContent()
                        true
                    }
                    R.id.itemSortByUpdatedDate -> {
                        LogUtils.log(
                            "Sort by updated date click",
                            GroupContentFragment::class.java
                        )
                        item.isChecked = true
                        GeneralPreferences.GROUP_SORT_TYPE.set(
                            ctx, GroupSortType.UPDATED_DATE.name
                        )
                        sortType = GroupSortType.UPDATED_DATE
                        reloadContent()
                        true
                    }
                    R.id.itemSortByAlphabeticalAsc -> {
                        LogUtils.log(
                            "Sort by alphabetical asc date click",
                            GroupContentFragment::class.java
                        )
                        item.isChecked = true
                        GeneralPreferences.GROUP_SORT_TYPE.set(
                            ctx, GroupSortType.ALPHABETICAL_ASC.name
                        )
                        sortType = GroupSortType.ALPHABETICAL_ASC
                        reloadContent()
                        true
                    }
                    R.id.itemSortByAlphabeticalDesc -> {
                        LogUtils.log(
                            "Sort by alphabetical desc date click",
                            GroupContentFragment::class.java
                        )
                        item.isChecked = true
                        GeneralPreferences.GROUP_SORT_TYPE.set(
                            ctx, GroupSortType.ALPHABETICAL_DESC.name
                        )
                        sortType = GroupSortType.ALPHABETICAL_DESC
                        reloadContent()
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        }

    /**
     * Forwards to the host's progress UI and does nothing while progressHandler is null, that is,
     * after onDetach.
     */
    private fun showProgress() {
        if (progressHandler != null) {
            progressHandler!!.showProgress()
        }
    }

    private fun dismissProgress() {
        if (progressHandler != null) {
            progressHandler!!.dismissProgress()
        }
    }

    /**
     * Shows a short Snackbar, not a toast, when offline; requireView throws if there is no view.
     */
    private fun hasConnectionOrShowToast(): Boolean {
        val ctx: Context = requireContext()
        if (!NetworkUtil.hasConnection(ctx)) {
            Snackbar.make(requireView(), R.string.error_no_connection, -1)
                .show()
            return false
        }
        return true
    }

    /**
     * Without account preferences, or when the account may neither create groups nor join by code,
     * the menu and the plus button are hidden. Otherwise each item is hidden or allowed according
     * to its permission, and an already open menu is shown again without animation so it picks up
     * the change.
     */
    private fun updateFabOptions() {
        val ctx: Context = context ?: return

        val accountPref: AccountPreferences? =
            AccountPreferences.current(ctx)
        if (accountPref == null) {
            hideFabOptions(true)
            return
        }

        // Both casts require the stored preference values to be Booleans.
        val canCreateGroup: Boolean =
            accountPref.canCreateGroup.get(ctx) as Boolean
        val canJoinSessionByCode: Boolean =
            accountPref.canJoinSessionByCode.get(ctx) as Boolean
        if (!canCreateGroup && !canJoinSessionByCode) {
            hideFabOptions(true)
            return
        }

        requireView().findViewById<FloatingMenuItem>(R.id.createGroupButton)
            .setDoNotShow(!canCreateGroup)
        requireView().findViewById<FloatingMenuItem>(R.id.joinBoardButton)
            .setDoNotShow(!canJoinSessionByCode)

        // Refresh already opened options without animation
        if (fabOptionsOpen) {
            showFabOptions(false)
        }
    }

    /**
     * Marks the menu closed, logs an analytics event on every call, hides the menu, and fades the
     * overlay out only if it is visible. With hidePlusButton true the options button is hidden as
     * well.
     */
    private fun hideFabOptions(hidePlusButton: Boolean = false) {
        if (hidePlusButton) {
            val optionsMenu =
                requireView().findViewById<FloatingMenu>(R.id.optionsMenu)
            optionsMenu?.hideOptionsButton()
        }
        fabOptionsOpen = false
        AnalyticsUtils.logEvent("groups_plus_close")

        val optionsMenu =
            requireView().findViewById<FloatingMenu>(R.id.optionsMenu)
        optionsMenu?.hide()

        val optionsOverlay =
            requireView().findViewById<FrameLayout>(R.id.optionsButtonOverlay)
        if (optionsOverlay != null && optionsOverlay.visibility == View.VISIBLE) {
            // Setting a listener replaces the one showFabOptions set, because a view's animator
            // keeps one listener for later animations. GONE is applied only when the fade ends.
            optionsOverlay.animate()
                .alpha(0f)
                .setListener(object :
                    AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        val optionsOverlay: FrameLayout? =
                            requireView().findViewById(R.id.optionsButtonOverlay)
                        optionsOverlay?.visibility = View.GONE
                    }
                })
        }
    }

    /**
     * fromButton true fades the overlay in to 0.9 and makes it visible as the animation starts;
     * false sets alpha and visibility at once, which is how updateFabOptions refreshes an open
     * menu.
     */
    private fun showFabOptions(fromButton: Boolean) {
        fabOptionsOpen = true
        AnalyticsUtils.logEvent("groups_plus_open")

        val optionsMenu =
            requireView().findViewById<FloatingMenu>(R.id.optionsMenu)
        optionsMenu?.show(fromButton)

        val optionsOverlay =
            requireView().findViewById<FrameLayout>(R.id.optionsButtonOverlay)
        if (optionsOverlay != null) {
            if (fromButton) {
                // An overlay that is already visible is not faded again, so repeated opens do not
                // restart the animation.
                if (optionsOverlay.visibility != View.VISIBLE) {
                    val fullAlphaOverlay = 0.9f
                    optionsOverlay.animate()
                        .alpha(fullAlphaOverlay)
                        .setListener(object :
                            AnimatorListenerAdapter() {
                            override fun onAnimationStart(animation: Animator?) {
                                val optionsOverlay: FrameLayout? =
                                    requireView().findViewById(R.id.optionsButtonOverlay)
                                optionsOverlay?.visibility = View.VISIBLE
                            }
                        })
                }
            } else {
                optionsOverlay.alpha = 0.9f
                optionsOverlay.visibility = View.VISIBLE
            }
        }
    }
}
