/*
 * Shows one group's screen: the owner badge, a horizontal strip of member avatars, and Boards and
 * Recordings tabs that swap child fragments inside items_container, plus a sliding search field
 * and a sorting dropdown. The group id comes from the arguments bundle written by newInstance and
 * is read in onCreate; every later lookup uses it. onViewCreated builds the screen in a fixed
 * order, and a shared SyncTaskExecutor observer stops the pull-to-refresh spinner and reloads the
 * member list when sync tasks report back. `content` points at whichever tab fragment is shown, so
 * search text is always sent to the visible list.
 */
package com.zalrorex.liveboard.pages.fragments

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.PopupWindow
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.animation.doOnEnd
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ParticipantImageAdapter
import com.zalrorex.liveboard.databinding.FragmentGroupBinding
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.search
import com.zalrorex.liveboard.pages.viewModels.DashBoardViewModel
import com.zalrorex.liveboard.pages.viewModels.GroupViewModel
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.OverlapDecoration
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.showDashboardSnackBar
import com.zalrorex.liveboard.util.showKeyboard
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconRedesign
import com.zalrorex.liveboard.widget.redesign.drawer.CreateBoardDrawerFragment
import com.zalrorex.liveboard.widget.redesign.drawer.InviteGroupDrawerFragment
import com.zalrorex.liveboard.widget.redesign.dropdown.DropDownSorting
import com.zalrorex.liveboard.widget.redesign.dropdown.sortTypes
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@OptIn(FlowPreview::class)
@StabilityInferred(parameters = 0)
class GroupFragment : Fragment(), InputDialog.Listener {
    /**
     * The tab fragment currently in items_container; set by showBoardsCollection and
     * showRecordsCollection and used as the target of search filtering.
     */
    private var content: Sortable? = null
    private var binding: FragmentGroupBinding? = null
    private var participantsAdapter: ParticipantImageAdapter? = null
    private var syncTaskExecutor: SyncTaskExecutor? = null
    private var popUpSorting: PopupWindow? = null
    /**
     * Stays empty until onCreate reads the argument; an argument that was never set also leaves it
     * empty.
     */
    private var groupId = ""
    /**
     * Latest board count from the DrawingManager observer; the Boards tab click handler reads it
     * to decide whether the new-board button shows.
     */
    internal var boardscount = 0

    private val groupViewModel: GroupViewModel by viewModels()
    private val dashBoardViewModel: DashBoardViewModel by viewModels(ownerProducer = { requireActivity() })

    var boardsFragment: BoardsFragment? = null
    var recordingsFragment: RecordingsRedesignFragment? = null

    val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
    /**
     * Set in initParticipants; stays false if the group or its owner id can't be found.
     */
    internal var isOwner = false

    /**
     * For task codes 15, 13 and 6, every result stops the spinner; result 1 also reloads members,
     * and result 2 shows the task's error message when it has one. Task 11 reloads members only on
     * result 1.
     */
    private val syncTaskObs = Observer<SyncTaskExecutor.Task> {
        when (it.task) {
            15, 13, 6 -> when (it.result) {
                0 -> binding?.swipeRefreshLayout?.isRefreshing = false
                1 -> {
                    binding?.swipeRefreshLayout?.isRefreshing = false
                    val app = requireActivity().application
                    val sessionExecutor =
                        SessionTaskExecutor.getInstance(app)
                    // Members are reloaded only once the session executor holds neither task 15
                    // nor task 6, so a reload does not run while one of those is still queued.
                    if (!(sessionExecutor.taskExist(15) || sessionExecutor.taskExist(6)))
                        reloadContent()
                }
                2 -> {
                    binding?.swipeRefreshLayout?.isRefreshing = false
                    it.errorMsgRes?.let { msg_res ->
                        showDashboardSnackBar(this, msg_res)
                    }
                }
            }

            11 -> if (it.result == 1) reloadContent()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps the two tab fragments built below across configuration
        // changes instead of creating new ones.
        retainInstance = true

        val args = requireArguments()
        groupId = args.getString(ARG_GROUP_ID, "")
        boardsFragment = BoardsFragment.newInstance(groupId)
        recordingsFragment = RecordingsRedesignFragment.newInstance(groupId)
        syncTaskExecutor = SyncTaskExecutor.getInstance((requireContext().applicationContext as LiveBoardApplication))
        // The observer is registered here with 7 and again in onViewCreated with 15 as the third
        // argument.
        syncTaskExecutor!!.addObserver(this, syncTaskObs, 7)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentGroupBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * initParticipants must run before initListeners: it creates participantsAdapter, and
     * initListeners attaches the click listener through a safe call that does nothing while the
     * adapter is null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initParticipants()
        initCollections()
        initListeners()
        initSorting()

        val app = requireActivity().application
        SyncTaskExecutor.getInstance(app)
            .addObserver(this, syncTaskObs, 15)
    }

    override fun onStop() {
        super.onStop()
        LogUtils.log("onStop", this::class)
    }

    /**
     * Returns early when the group or its owner id is missing; in that case the adapter is never
     * created and the member strip stays empty.
     */
    fun initParticipants() = binding!!.apply {
        val contactsManager = GroupContactManager(requireContext())
        val groupWithContacts = GroupContactManager.getGroup(groupId) ?: return@apply

        val ownerId = groupWithContacts.ownerId ?: return@apply

        val owner = account
        // When the owner is the signed-in account, its own stored name is used; otherwise the name
        // comes from the contact list, and it may be null.
        val ownerName = if (ownerId == owner?.accountId) {
            owner?.name
        } else {
            contactsManager.getContact(ownerId)?.name
        }
        // Only the owner sees the invite button; the same flag later gates the new-board button.
        isOwner = ownerId == account?.accountId

        binding?.inviteButton?.isVisible = isOwner
        ownerName?.let { name ->
            binding?.groupOwnerBadge?.setOwnerName(name)
        }

        // Set the owner image
        val icon = createParticipantDefaultIconRedesign(requireContext(), ownerName)

        val lightUrl = contactsManager.getContact(ownerId)?.imageUrl

        binding?.groupOwnerBadge?.setOwnerAvatar(lightUrl, icon)

        // Set up the participant list
        participantsAdapter = ParticipantImageAdapter()
        participants.adapter = participantsAdapter
        // Avatars overlap by 8 dp converted to pixels for this device.
        participants.addItemDecoration(OverlapDecoration(8f.dpToPixel(requireContext())))
        participants.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        reloadContent()
    }

    /**
     * The popup is built once; the selected item is turned into an index in sortTypes' key order
     * and stored in the shared activity view model.
     */
    fun initSorting() = binding?.apply {

        val sortingMenu = DropDownSorting(requireContext(), null).apply {
            setList(sortTypes.keys.toList())
        }
        popUpSorting = sortingMenu.setPopUpWindow()
        binding?.sorting?.setOnClickListener {
            popUpSorting?.apply {
                overlapAnchor = true
                showAsDropDown(it, 0, 0)
            }.also {
                hideKeyboard()
            }
        }

        (popUpSorting?.contentView as DropDownSorting).run {
            onItemSelected = { item ->
                val elements = ArrayList<String>(sortTypes.size)
                for ((key) in sortTypes) {
                    elements.add(key.name)
                }
                dashBoardViewModel.setSortType(
                    elements.indexOf(item)
                )
                popUpSorting?.dismiss()
            }
        }
        // When the saved sort type changes, the menu is re-listed with that entry marked;
        // indexOfFirst yields -1 if no entry's value name matches.
        dashBoardViewModel.savedSortType.collectInLifecycle(
            viewLifecycleOwner,
            Lifecycle.State.CREATED
        ) {
            val index = sortTypes.entries.indexOfFirst { elem -> elem.value.name == it.name }
            sortingMenu.setList(sortTypes.keys.toList(), index)
        }
    }

    /**
     * The adapter list is replaced only when the lookup returns members; a null result keeps the
     * current avatars.
     */
    fun reloadContent() = binding!!.apply {
        val contactsManager = GroupContactManager(requireContext())
        val groupWithContacts = contactsManager.getGroupMembers(groupId, "")
        groupWithContacts?.members?.let { contacts ->
            participantsAdapter?.listItems = contacts
        }
    }

    /**
     * Boards is the starting tab. The count observers update the tab labels, and for boards they
     * also decide whether the new-board button is shown.
     */
    private fun initCollections() = binding!!.apply {
        showBoardsCollection()
        boardsTab.setActiveState()
        groupTitle.setText(GroupContactManager.getGroup(groupId)?.name)
        DrawingManager.getGroupBoardsCount(groupId)?.observe(viewLifecycleOwner) {
            boardsTab.setText(requireActivity().getString(R.string.boards_count, it))

            // The button shows only when there is at least one board, the user owns the group and
            // the boards fragment is visible.
            newBoard.isVisible = (it != 0 && isOwner && boardsFragment?.isVisible == true)
            // The !! throws if the LiveData ever emits null.
            boardscount = it!!
        }

        RecordingManager.getGroupRecordingCount(groupId)?.observe(viewLifecycleOwner) {
            binding!!.recordingsTab.setText(getString(R.string.recordings_count, it))
        }

        // The click is ignored if the fragment is no longer attached to a context.
        newBoard.setOnClickListener {
            context?.let {
                LogUtils.log("Create Board button clicked from list", GroupFragment::class)
                val eventLabel = "boards_create_board_dialog_open"
                AnalyticsUtils.logEvent(eventLabel)
                MixpanelService.logEvent("Create Board Click", "source", "Groups")
                CreateBoardDrawerFragment.show(
                    this@GroupFragment.groupId,
                    this@GroupFragment.parentFragmentManager
                )
            }
        }
    }

    fun initListeners() = binding!!.apply {
        boardsTab.setOnClickListener {
            // Uses the last stored board count, since the boards fragment is not visible yet when
            // its tab is clicked.
            newBoard.visibility = if (boardscount != 0 && isOwner) View.VISIBLE else View.GONE
            showBoardsCollection()
        }
        recordingsTab.setOnClickListener {
            newBoard.isVisible = false
            showRecordsCollection()
        }
        backToGroups.setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        participantsAdapter?.listener = (object : ParticipantImageAdapter.Listener {
            override fun onClick() {
                MixpanelService.logEvent("Members Tab Click")
                InviteGroupDrawerFragment.show(
                    this@GroupFragment.parentFragmentManager,
                    groupId,
                    isOwner
                )
            }
        })
        inviteButton.setOnClickListener {
            MixpanelService.logEvent("Members Tab Click")
            InviteGroupDrawerFragment.show(
                this@GroupFragment.parentFragmentManager,
                groupId,
                isOwner
            )
        }

        // Without a network the spinner is stopped here. Otherwise a contact sync starts, and
        // syncTaskObs stops the spinner when the task reports back.
        swipeRefreshLayout.setOnRefreshListener {
            context?.let { context ->
                if (!context.hasNetworkConnection()) {
                    showDashboardSnackBar(this@GroupFragment, R.string.error_no_connection)
                    swipeRefreshLayout.isRefreshing = false

                } else {
                    syncTaskExecutor?.syncGroupsContacts()
                }
            }
        }

        initSearchListeners()
    }

    /**
     * Assigning content first makes any later search filter apply to the boards list.
     */
    private fun showBoardsCollection() = binding!!.apply {
        MixpanelService.logEvent("Boards Tab Click", "defaultGroup", false)
        content = boardsFragment
        recordingsTab.setDefaultState()
        boardsFragment?.let { fragment ->
            childFragmentManager.beginTransaction()
                .replace(R.id.items_container, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commit()
        }
    }

    /**
     * Same as showBoardsCollection but for recordings; the boards tab is returned to its default
     * look.
     */
    private fun showRecordsCollection() = binding!!.apply {
        MixpanelService.logEvent("Recordings Tab Click", "defaultGroup", false)
        content = recordingsFragment
        boardsTab.setDefaultState()
        recordingsFragment?.let { fragment ->
            childFragmentManager.beginTransaction()
                .replace(R.id.items_container, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commit()
        }
    }

    /**
     * Wires the search field: text is debounced before it filters the active tab, and the view
     * model's search state sets which header controls are visible.
     */
    private fun initSearchListeners() = binding?.apply {
        searchInput.setImeOption(EditorInfo.IME_ACTION_DONE)
        search.setOnClickListener { openSearchInput() }
        searchInput.setEndIconListener {
            // if there is no filter applied, close the search input field
            if (searchInput.getText().length == 0) {
                searchInput.hideKeyboard()
                searchInput.setState(1)
                closeSearchInput()
            }
            searchInput.setText("")
        }

        // The debounce length comes from a resource, so typing only triggers filtering after a
        // pause of that many milliseconds.
        val delayDurationInt = resources.getInteger(R.integer.search_filter_debounce_duration)
        searchInput.inputField!!.search()
            .debounce(delayDurationInt.toLong())
            .onEach {
                // Only non-empty text is saved to the view model, but the filter always runs, so
                // an empty string reaches onFilter and restores the list.
                if (!it.isNullOrEmpty()) groupViewModel.setSearchState(true, it.toString())
                content?.onFilter(it.toString())
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Restores header visibility from the view model, for example after the view is recreated
        // while search is open.
        groupViewModel.searchInputState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is GroupViewModel.SearchState.Open -> {
                    searchInput.isVisible = true
                    search.isInvisible = true
                    boardsTab.isInvisible = true
                    recordingsTab.isInvisible = true
                }

                else -> {
                    searchInput.isGone = true
                    search.isVisible = true
                    boardsTab.isVisible = true
                    recordingsTab.isVisible = true
                }
            }
        }
    }

    /**
     * Saves the open state first, then slides the field in from the right while the search icon
     * fades out.
     */
    private fun openSearchInput() = binding!!.apply {
        LogUtils.log("Try to open search input field", GroupFragment::class)
        searchInput.showKeyboard()
        groupViewModel.setSearchState(true, searchInput.getText())

        val duration = resources.getInteger(com.google.android.material.R.integer.material_motion_duration_medium_2).toLong()

        searchInput.apply {
            isVisible = true
            // Setting x puts the field at the root's right edge by adjusting its translation, so
            // animating TRANSLATION_X to 0 slides it back to its layout position.
            x = root.right.toFloat()

            AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(searchInput, View.ALPHA, 1f),
                    ObjectAnimator.ofFloat(
                        searchInput,
                        View.TRANSLATION_X,
                        0f
                    ),
                    ObjectAnimator.ofFloat(search, View.ALPHA, 0f)
                )
                // Tabs and the search icon are hidden only after the slide ends, so they stay on
                // screen during the animation.
                doOnEnd {
                    boardsTab.isInvisible = true
                    recordingsTab.isInvisible = true
                    search.isInvisible = true
                }


                this.setDuration(duration).start()
            }


        }
    }

    /**
     * The reverse of openSearchInput: tabs and the icon come back at once, and the field fades and
     * slides past the right edge before it is made invisible.
     */
    fun closeSearchInput() = binding?.apply {
        LogUtils.log("Try to close search input field", GroupFragment::class)
        val duration =
            resources.getInteger(com.google.android.material.R.integer.material_motion_duration_medium_2)
                .toLong()
        groupViewModel.setSearchState(false, searchInput.getText())

        boardsTab.isVisible = true
        recordingsTab.isVisible = true
        search.isVisible = true

        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(search, View.ALPHA, 1f),
                ObjectAnimator.ofFloat(
                    searchInput,
                    View.ALPHA,
                    0f
                ),
                ObjectAnimator.ofFloat(
                    searchInput,
                    View.TRANSLATION_X,
                    (root.right + searchInput.width).toFloat()
                )
            )
            doOnEnd {
                searchInput.isInvisible = true
            }
            setDuration(duration).start()
        }
    }

    companion object {
        private const val ARG_GROUP_ID = "arg.group_id"

        /**
         * The group id travels in the arguments bundle so the system can pass it again when it
         * recreates the fragment.
         */
        fun newInstance(groupId: String): GroupFragment {
            val args = Bundle()
            args.putString(ARG_GROUP_ID, groupId)
            val fragment = GroupFragment().apply {
                arguments = args
            }
            return fragment
        }
    }

    /**
     * Does nothing once the fragment is detached; a non-numeric id makes toLong throw
     * NumberFormatException.
     */
    override fun onItemRenamed(id: String, name: String, requestCode: Int) {
        activity ?: return
        val app = requireActivity().application
        SyncTaskExecutor.getInstance(app)
            .renameBoard(id.toLong(), name)
    }


}
