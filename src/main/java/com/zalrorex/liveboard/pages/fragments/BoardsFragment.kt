/*
 * Shows the user's boards in a grid, either every board or only those of one group, and keeps the
 * grid current by reacting to results from the sync, session, account and local post task sources.
 * onCreate obtains the executors and registers the sync and local observers for the fragment's
 * whole life, while account and session observers are attached only between onResume and onPause.
 * Most of those results lead to reloadBoards, which fetches a sorted, filtered list and hands it
 * to the adapter. Dialog callbacks route renames, moves, shares and deletes, with deletion applied
 * locally first and sent to the server only once the undo snackbar goes away without its action. A
 * product tour balloon is anchored to the empty card's button when the tour state calls for it.
 */
package com.zalrorex.liveboard.pages.fragments

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.BoardsAdapter
import com.zalrorex.liveboard.databinding.FragmentBoardsRedesignBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.GenerateThumbnailsDialog
import com.zalrorex.liveboard.pages.base.BaseFragment
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.ListDialog
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.viewModels.DashBoardViewModel
import com.zalrorex.liveboard.pages.viewModels.HomeViewModel
import com.zalrorex.liveboard.persistence.models.CollectionSortType
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.LocalPostManager
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.BalloonUtil
import com.zalrorex.liveboard.util.BalloonUtil.onPrimaryActionClick
import com.zalrorex.liveboard.util.BalloonUtil.onSecondaryActionClick
import com.zalrorex.liveboard.util.BoardMenuEventsHandler
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.makeImageShareIntent
import com.zalrorex.liveboard.util.makePdfShareIntent
import com.zalrorex.liveboard.util.showDashboardSnackBar
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.startActivityIfFound
import com.zalrorex.liveboard.viewmodel.MainActivityViewModel
import com.zalrorex.liveboard.widget.PaddingItemDecoration
import com.zalrorex.liveboard.widget.redesign.button.TextButton
import com.zalrorex.liveboard.widget.redesign.drawer.CreateBoardDrawerFragment
import com.zalrorex.liveboard.widget.redesign.emptylistitem.EmptyCardView
import com.skydoves.balloon.showAlignBottom
import java.io.File
import kotlinx.coroutines.flow.combine

/**
 * Sortable supplies onFilter; the dialog listener interfaces deliver rename, delete, move, PDF and
 * thumbnail results back here.
 */
class BoardsFragment : BaseFragment(), Sortable,
    InputDialog.Listener, DeleteDialog.CollectionListener, ListDialog.Listener,
    ExportPdfDialog.Listener, GenerateThumbnailsDialog.Listener {

    /**
     * Scoped to this fragment; supplies the account preferences and, for the all-boards list, the
     * boards live data.
     */
    internal val homeViewModel: HomeViewModel by viewModels()
    /**
     * Scoped to the activity, so product tour state and the main tab selection are shared with
     * other screens.
     */
    private val viewModel: MainActivityViewModel by activityViewModels()
    /**
     * Registered in onCreate and unregistered in onDestroy; launched each time the view is
     * created.
     */
    private var notificationPermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * Set in onCreateView and cleared in onDestroyView; every access is null-safe because task
     * callbacks and posted runnables can arrive after the view is gone.
     */
    internal var binding: FragmentBoardsRedesignBinding? = null
    /**
     * Built in onAttach and handed to the adapter as its listener; export and share requests from
     * task results go through it.
     */
    private var boardMenuEventsHandler: BoardMenuEventsHandler? = null

    /**
     * Assigned in onCreate; touching it earlier throws because it is lateinit.
     */
    private lateinit var syncTaskExecutor: SyncTaskExecutor
    private lateinit var sessionTaskExecutor: SessionTaskExecutor
    private lateinit var accountTaskExecutor: AccountTaskExecutor

    /**
     * Null until initRecyclerView runs, so every use is null-safe.
     */
    private var boardsAdapter: BoardsAdapter? = null
    /**
     * Current filter text; while it is non-empty, live data updates in initRecyclerView do not
     * overwrite the adapter list.
     */
    private var searchParam: String? = null
    /**
     * Main-looper handler used only for the delayed scroll to the top after local task 4.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read from saved settings when the fragment is constructed, then replaced by each value from
     * savedSortType.
     */
    private var sortType = getSavedSortType()
    /**
     * Owned by the activity, so the saved sort type is the same instance other fragments of that
     * activity see.
     */
    private val dashBoardViewModel: DashBoardViewModel by viewModels(ownerProducer = { requireActivity() })
    /**
     * Null means the all-boards list; otherwise only boards of this group are fetched.
     */
    private var groupId: String? = null
    /**
     * Held so onStop can dismiss a pending undo snackbar; cleared again in its onDismiss.
     */
    private var deleteDrawingSnackBar: Snackbar? = null

    /**
     * Created on first access through requireActivity, so it must not be read before attach;
     * reusing one instance is what lets startProductTour check isShowing.
     */
    val balloon by lazy {
        BalloonUtil.getBalloon(requireActivity(), BalloonUtil.StepType.CREATE_BOARD)
    }
    companion object {

        private const val ARG_GROUP_ID = "arg.group_id"

        /**
         * No arguments, so groupId stays null and the fragment shows all boards.
         */
        fun newInstance(): BoardsFragment {
            return BoardsFragment()
        }

        /**
         * Stores the group id in arguments so it survives recreation and is read back in onCreate.
         */
        fun newInstance(groupId: String): BoardsFragment {
            val args = Bundle().also {
                it.putString(ARG_GROUP_ID, groupId)
            }
            val fragment = BoardsFragment()
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * Turns each page's temporary image into a content URI and offers them in a chooser; a drawing
     * with three pages yields three URIs in the order PageManager.getPages returns them. Returns
     * quietly if the fragment has no activity.
     */
    override fun onThumbnailsGeneratedForShare(drawingId: Long) {
        val context = activity ?: return
        // Must match a FileProvider authority declared for the app, otherwise getUriForFile throws
        // IllegalArgumentException.
        val ownerAuthority = "com.zalrorex.liveboard.fileProvider"

        val shareMedias = PageManager.getPages(drawingId)
            .map { page ->
                val file = FileManager.getTempPageImage(context, drawingId, page.number)
                FileProvider.getUriForFile(context, ownerAuthority, file)
        }.toTypedArray()

        val intent = Intent.createChooser(
            context.makeImageShareIntent(*shareMedias),
            "Share File"
        )

        // When no app can take the intent, the user gets a warning snackbar.
        if (!intent.startActivityIfFound(context)) {
            this.showDashboardSnackBar(R.string.warning_board_share_app_not_found)
        }
    }

    /**
     * Only an AppCompatActivity host is accepted; any other host throws, so the menu handler
     * always has an activity to work with.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AppCompatActivity) {
            boardMenuEventsHandler = BoardMenuHandler(
                context,
                this,
                childFragmentManager
            )
        } else {
            throw IllegalArgumentException("This fragment needs AppCompatActivity")
        }
    }

    /**
     * The permission launcher is registered first because activity result launchers must be
     * registered before the fragment is started; the sync observer registered here is removed only
     * in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initActivityLauncher()
        retainInstance = true
        // Absent arguments leave groupId null, selecting the all-boards mode.
        this.groupId = arguments?.getString(ARG_GROUP_ID)

        val application = requireContext().applicationContext as Application

        syncTaskExecutor = SyncTaskExecutor.getInstance(application)
        syncTaskExecutor.addObserver(this, syncTaskObs, 7)

        sessionTaskExecutor = SessionTaskExecutor.getInstance(application)
        accountTaskExecutor = AccountTaskExecutor.getInstance(application)

        LocalPostManager.getInstance(application).addObserver(this, localTaskObs)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Keeps the binding for later null-safe access and returns its root as the fragment view.
        return FragmentBoardsRedesignBinding.inflate(inflater, container, false)
            .also { this.binding = it }
            .root
    }

    /**
     * Order matters: the adapter created in initRecyclerView must exist before the account
     * refresh, the group-owner flag and the first sorted load can reach it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initRecyclerView()
        initCreateBoardButton()
        onAccountUpdated()
        loadContentBySortType()
        notificationPermissionLauncher?.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Acts only when task 12 reports result 1: it refreshes the adapter's account config and, if
     * this fragment made the request with caller code 2, treats returnData as a drawing id. For
     * example returnData 42L with canExportPDF true exports board 42; if export is off but the
     * plan is upgradable the upgrade dialog opens; otherwise nothing happens.
     */
    private val accountTaskObs = Observer<AccountTaskExecutor.Task> {
        when {
            it.task == 12 && it.result == 1 -> {
                onAccountUpdated()

                val callerData = it.callerData
                if (callerData != null && callerData.isCaller(this, 2)) {
                    val currentAccount = homeViewModel.accountsPreferences.getCurrentAccount()
                    // Without a current account only the account config refresh takes effect.
                    currentAccount ?: return@Observer
                    when {
                        currentAccount.canExportPDF -> {
                            //pdf export enabled
                            (callerData.returnData as? Long)?.let { drawingId ->
                                boardMenuEventsHandler?.exportBoardAsPdf(drawingId)
                            }
                        }
                        currentAccount.isSubscriptionUpgradable -> {
                            //pdf export disabled
                            navigate(
                                R.id.main_fragment_container,
                                UpgradeDialog.newInstance(SubscriptionDialog.Source.EXPORT_PDF)
                            )
                        }
                    }
                }
            }
            else -> return@Observer
        }
    }

    /**
     * Attached only while the fragment is resumed. Tasks 18, 3 and 2 reload on result 1, task 18
     * also refreshing the matching visible thumbnail; task 3 with result 2 and a message shows it
     * in a snackbar.
     */
    private val sessionTaskObs = Observer<SessionTaskExecutor.Task> {
        when {

            it.task == 18 -> when {
                it.result == 1 -> {
                    reloadBoardThumbnail(it.boardId)
                    reloadBoards()
                }
                else -> return@Observer
            }
            it.task == 11 -> when {
                it.result == 1 -> {
                    // Task 11 data is cast to Int without a check; only the value 2 triggers a
                    // reload.
                    val downloadType = (it.data as Int)
                    if (downloadType == 2) {
                        reloadBoards()
                    }
                }
                else -> return@Observer
            }
            it.task == 3 -> when {
                it.result == 1 -> reloadBoards()
                it.result == 2 && it.errorMsgRes != null -> this.showDashboardSnackBar(
                    it.errorMsgRes!!
                )
                else -> return@Observer
            }
            it.task == 2 -> when {
                it.result == 1 -> reloadBoards()
                else -> return@Observer
            }
            else -> return@Observer
        }
    }

    /**
     * Registered from onCreate until onDestroy, so it can fire while no view exists; view work
     * here goes through null-safe binding and adapter references.
     */
    private val syncTaskObs = Observer<SyncTaskExecutor.Task> {
        when {
            // Result 1 reloads and tries the product tour; results 2 or 4 with a message show that
            // message.
            it.task == 6 -> when {
                it.result == 1 -> {
                    // reload immediately
                    reloadBoards()
                    startProductTour()
                }
                (it.result == 2 || it.result == 4) && it.errorMsgRes != null ->
                    this.showDashboardSnackBar(
                        it.errorMsgRes!!
                    )
                else -> return@Observer
            }

            // Tasks 5, 2 and 1 share handling; the board limit error is checked before the generic
            // error branch, so it opens the upgrade dialog and logs an analytics event instead of
            // a snackbar.
            it.task == 5 || it.task == 2 || it.task == 1 -> when {
                it.result == 1 -> {
                    // reload immediately
                    reloadBoards()
                }
                it.result == 2
                        && it.errorMsgRes == R.string.error_max_boards_count_reached -> {
                    MixpanelService.logEvent("Create Board above Limit")

                    navigate(
                        R.id.main_fragment_container,
                        UpgradeDialog.newInstance(SubscriptionDialog.Source.CREATE_BOARD_LIMIT)
                    )
                }
                it.result == 2 && it.errorMsgRes != null ->
                    this.showDashboardSnackBar(
                        it.errorMsgRes!!
                    )
                else -> return@Observer
            }
            // On success, request code 2 starts an export and 1 shares as JPEG for targetId; any
            // success also refreshes that board's thumbnail and the list.
            it.task == 7 -> {
                if (it.result == 1) {
                    if (it.requestCode == 2) {
                        boardMenuEventsHandler?.startExportProcess(it.targetId)
                    } else if (it.requestCode == 1) {
                        boardMenuEventsHandler?.onShareAsJpeg(it.targetId)
                    }
                    reloadBoardThumbnail(it.targetId)
                    reloadBoards()
                }
            }
            // Moves the board whose owner id equals returnData to the end of the adapter's current
            // list, keeping the others in order: [A, B, C] with B matching becomes [A, C, B]. With
            // no match the same list is set again.
            it.task == 15 -> {
                if (it.result == 1) {
                    val returnData = it.returnData
                    returnData?.let {
                        val adapter = boardsAdapter ?: return@Observer
                        // Works on the adapter's list rather than a fresh fetch, so the current
                        // filter and sort stay as displayed.
                        val newList = adapter.getList().toMutableList()
                        val board = newList.firstOrNull { it.drawingMeta.ownerId == returnData }
                        if (board != null) {
                            newList.remove(board)
                            newList.add(board)
                        }
                        adapter.reloadFetchedList(newList)

                    }
                }
            }
            else -> return@Observer
        }
    }

    /**
     * Task 5 reloads; task 4 reloads and then scrolls to the top.
     */
    private val localTaskObs = Observer<LocalPostManager.Task> {
        when (it.task) {
            5 -> {
                reloadBoards()
            }
            4 -> {
                reloadBoards()
                // The scroll runs 200 ms later through the main handler and re-reads binding
                // inside, so a destroyed view turns it into a no-op; an empty adapter is not
                // scrolled.
                handler.postDelayed({
                    if ((boardsAdapter?.itemCount ?: 0) > 0) {
                        binding?.boardList?.smoothScrollToPosition(
                            0
                        )
                    }
                }, 200)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removals in onPause, so account and session results are handled only
        // while resumed.
        accountTaskExecutor.addObserver(this, accountTaskObs)
        sessionTaskExecutor.addObserver(this, sessionTaskObs)

    }

    override fun onPause() {
        super.onPause()
        accountTaskExecutor.removeObserver(this, accountTaskObs)
        sessionTaskExecutor.removeObserver(this, sessionTaskObs)
    }

    /**
     * Ends the undo window of a pending delete when the screen stops; the field is cleared so it
     * is not dismissed twice.
     */
    override fun onStop() {
        super.onStop()
        deleteDrawingSnackBar?.let {
            it.dismiss()
            deleteDrawingSnackBar = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Later callbacks see a null binding and skip view work.
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the launcher and removes the sync observer added in onCreate.
        notificationPermissionLauncher?.unregister()
        syncTaskExecutor.removeObserver(this, syncTaskObs)
    }

    override fun onDetach() {
        // Drops the adapter's reference to the menu handler before detaching.
        boardsAdapter?.listener = null
        super.onDetach()
    }

    /**
     * The callback runs whether or not permission was granted; it logs the result and starts the
     * product tour for an account that has not passed it.
     */
    private fun initActivityLauncher() {
        notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            LogUtils.log(this, "Notification permission grant result, isGranted = $granted")
            //start product tour after the user is responded to the notification permission
            homeViewModel.accountsPreferences.getCurrentAccount()?.let { account ->
                if (!account.isPassedProductTour) {
                    startProductTour()
                }
            }
        }
    }

    /**
     * Columns: 1 on a portrait phone, 2 in landscape, plus one on tablets, so a landscape tablet
     * gets 3. Items of view type 0 take one column; every other type spans the whole row.
     */
    private fun initRecyclerView() = binding?.let {
        val context = requireActivity() as AppCompatActivity
        val orientation = resources.configuration.orientation
        val columns = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1

        boardsAdapter = BoardsAdapter(context).also { adapter ->
            adapter.listener = boardMenuEventsHandler
        }

        val columnsCount = if (resources.getBoolean(R.bool.isTablet)) {
            columns + 1
        } else {
            columns
        }

        val glm = GridLayoutManager(this@BoardsFragment.context, columnsCount)
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val itemViewType = boardsAdapter?.getItemViewType(position)
                return when {
                    itemViewType == 0 -> {
                        1
                    }
                    else -> {
                        glm.spanCount
                    }
                }
            }
        }

        it.boardList.adapter = boardsAdapter
        it.boardList.layoutManager = glm
        it.boardList.itemAnimator?.removeDuration = 100

        // Converts 4 dp to pixels for the item spacing; at a density of 2.0 that is 8 px.
        val dp4 =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, it.boardList.resources.displayMetrics)
                .toInt()
        it.boardList.addItemDecoration(PaddingItemDecoration(dp4))

        // A group list is loaded once from DrawingManager; the all-boards list follows the live
        // data, applied only while no search text is set.
        if (groupId != null) {
            reloadBoards()
        } else {
            homeViewModel.boardsLiveData?.observe(viewLifecycleOwner) { boards ->
                setBottomPadding(boards.size)
                if (searchParam.isNullOrEmpty()) {
                    boardsAdapter?.reloadList(boards, searchParam)
                }
            }
        }

    }

    /**
     * An empty list gets no padding; otherwise the bottom padding comes from the
     * collection_padding_bottom dimension.
     */
    private fun setBottomPadding(dataListSize: Int) = binding?.let {
        if (dataListSize == 0) {
            it.boardList.setPadding(0, 0, 0, 0)
            return@let
        }

        val context = requireContext()

        val dimenValue = getDimenValue(
            context,
            R.dimen.collection_padding_bottom
        )

        it.boardList.setPadding(
            0,
            0,
            0,
            dimenValue
        )
    }

    /**
     * Without a group the flag is true; with one it comes from GroupContactManager. Needs the
     * adapter, so it runs after initRecyclerView.
     */
    private fun initCreateBoardButton() {
        val isMyGroup = this.groupId?.let {
            GroupContactManager.isMyGroup(it)
        } ?: true
        boardsAdapter?.isGroupOwner = isMyGroup
    }

    private fun onAccountUpdated() {
        // refresh account config
        boardsAdapter?.reloadAccountConfig()
    }

    /**
     * Each emitted sort type replaces sortType, reloads the list and jumps to the top; collection
     * follows the view lifecycle from CREATED.
     */
    private fun loadContentBySortType() {
        dashBoardViewModel.savedSortType.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.CREATED) {
            sortType = it
            reloadBoards()
            binding?.boardList?.scrollToPosition(0)
        }
    }

    /**
     * isPassedProductTour is read once per call and not refreshed for later emissions. Each
     * combined emission of recent boards and tour state either starts the tour or, for a passed
     * tour, hides the empty card's bottom container.
     */
    private fun startProductTour() {
        val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return

        val isPassedProductTour = account.isPassedProductTour
        // When getRecentBoardsFlow returns null, nothing is collected.
        DrawingManager.getRecentBoardsFlow()?.combine(viewModel.productTourState) { boards, tourState ->
            Pair(boards, tourState)
        }?.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.CREATED) {
            val(recentBoards, productTourState) = it
            // A balloon already shown is not overridden
            if (balloon.isShowing) return@collectInLifecycle

            val isPauseFlow = productTourState == MainActivityViewModel.ProductTourStates.PAUSE
            val isContinueFlow = productTourState == MainActivityViewModel.ProductTourStates.CONTINUE

            // start product tour when no drawing exists, when user come to create board step or after user last drawing change recently
            if (!isPassedProductTour && (recentBoards.isEmpty() || isPauseFlow || isContinueFlow)) {
                viewModel.changeProductTourState(MainActivityViewModel.ProductTourStates.STARTED)
                updateBalloonVisibility()
            } else if (isPassedProductTour) {
                // Posted so the first child is looked up after layout; only the first child is
                // inspected.
                binding?.boardList?.let { recyclerView ->
                    recyclerView.post {
                        recyclerView.getChildAt(0)?.let { child ->
                            recyclerView.getChildViewHolder(child).itemView.findViewById<EmptyCardView>(R.id.empty_card_item_view)?.let { emptyView ->
                                emptyView.findViewById<ConstraintLayout>(R.id.bottom_container).isVisible = false
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs two analytics events, then shows the create drawer on the parent fragment manager with
     * the current group id, null for the all-boards list.
     */
    internal fun openCreateBoardDrawer() {
        AnalyticsUtils.logEvent("boards_create_board_dialog_open")
        MixpanelService.logEvent(
            "Create Board Click",
            "source",
            "Home"
        )

        CreateBoardDrawerFragment.show(
            groupId = groupId,
            fragmentManager = parentFragmentManager
        )

    }

    /**
     * Stores the filter, reloads with it and jumps to the top; null or empty text lets live data
     * updates through again.
     */
    override fun onFilter(searchParam: String?) {
        this.searchParam = searchParam
        reloadBoards()
        binding?.boardList?.scrollToPosition(0)
    }

    /**
     * The id is parsed with toLong, which throws on non-numeric text; requestCode is not used.
     */
    override fun onItemRenamed(id: String, name: String, requestCode: Int) {
        syncTaskExecutor.renameBoard(id.toLong(), name)
    }

    /**
     * Network is checked first, so an offline user gets a toast, never the upgrade dialog; without
     * a current account nothing happens; a disabled move option opens the upgrade dialog.
     */
    override fun onMoveDashboardItem(itemId: Long, groupId: String?) {
        val context = this.context ?: return

        when {
            !context.hasNetworkConnection() -> {
                this.showToast(R.string.error_no_connection, true)
            }

            homeViewModel.accountsPreferences.getCurrentAccount() == null -> return

            (homeViewModel.accountsPreferences.getCurrentAccount())?.boardsConfiguration?.move?.isEnabled == true -> {
                //change board group
                syncTaskExecutor.changeBoardGroup(itemId, groupId)
            }

            else -> {
                //moving boards disabled, show upgrade dialog
                navigate(
                    R.id.main_fragment_container,
                    UpgradeDialog.newInstance(SubscriptionDialog.Source.SUBSCRIPTION)
                )
            }
        }
    }

    /**
     * Shares the created PDF through a content URI in a chooser and warns when no app can take it.
     */
    override fun onPdfCreated(file: File) {
        val context = activity ?: return
        val ownerAuthority = "com.zalrorex.liveboard.fileProvider"

        val shareMedia = FileProvider.getUriForFile(context, ownerAuthority, file)

        //share as file
        val intent = Intent.createChooser(
            context.makePdfShareIntent(shareMedia).also {
                // Lets the receiving app read the content URI; the assignment replaces any flags
                // the share intent already had.
                it.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            },
            "Share File"
        )

        if (!intent.startActivityIfFound(context)) {
            this.showDashboardSnackBar(R.string.warning_share_pdf_app_not_found)
        }
    }

    override fun onDelete(id: String) {
        // The string id is parsed with toLong, which throws on non-numeric text.
        delete(id.toLong())
    }

    /**
     * Does nothing while detached; otherwise fetches boards by group, search text and sort type
     * and updates padding, adapter list and group flag together.
     */
    private fun reloadBoards() = context?.let {

        val list = DrawingManager.getDrawingsSorted(
            groupId = groupId,
            searchParam = searchParam,
            sortType = sortType
        )

        setBottomPadding(list.size)
        boardsAdapter?.reloadList(list, searchParam)
        boardsAdapter?.isInGroup = groupId != null
    }

    /**
     * Waits for layout, then looks for the action button inside the first child's empty card; if
     * any link is missing, no balloon is shown and no event is logged.
     */
    private fun updateBalloonVisibility() {
        binding?.boardList?.let { recyclerView ->
            recyclerView.post {
                recyclerView.getChildAt(0)?.let { child ->
                    recyclerView.getChildViewHolder(child).itemView.findViewById<EmptyCardView>(R.id.empty_card_item_view)?.let { emptyView ->
                        emptyView.findViewById<TextButton?>(R.id.action_button)?.let {
                            MixpanelService.logEvent("Product Tour Start") {
                                addParam("source", "Boards Screen")
                            }
                            it.showAlignBottom(balloon)
                            // The primary action opens the create drawer; the secondary one
                            // switches to the dashboard tab and sets the shared tour state to
                            // CONTINUE.
                            balloon.onPrimaryActionClick(
                                type = BalloonUtil.StepType.CREATE_BOARD,
                            ) {
                                this.openCreateBoardDrawer()
                            }

                            //show drawing or dashboard
                            balloon.onSecondaryActionClick(
                                type = BalloonUtil.StepType.CREATE_BOARD,
                            ) {
                                viewModel.updateMainTabMenu(R.id.bottom_nav_dashboard)
                                viewModel.changeProductTourState(MainActivityViewModel.ProductTourStates.CONTINUE)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans only the attached children and stops at the first holder showing this board, so boards
     * outside the visible items are left to the list reload.
     */
    private fun reloadBoardThumbnail(boardId: Long) {
        val binding = this.binding ?: return
        binding.boardList.let { recyclerView ->
            for (i in 0 until recyclerView.childCount) {
                val child = recyclerView.getChildAt(i)
                val holder = recyclerView.getChildViewHolder(child)
                if (holder is BoardsAdapter.BoardViewHolder && holder.board?.id == boardId) {
                    holder.updateThumbnail()
                    break
                }
            }
        }
    }

    /**
     * Soft delete: the board is flagged, saved and the list reloaded, and the server delete starts
     * only when the undo snackbar goes away without its action. A missing board is logged,
     * reported and the list reloaded.
     */
    private fun delete(drawingId: Long) = context?.let { context ->
        val board = DrawingManager.getBoard(drawingId)
            ?: run {
                LogUtils.logException(IllegalArgumentException("Board not found id: $drawingId"))
                this.showDashboardSnackBar(R.string.error_board_not_found)
                reloadBoards()
                return@let
            }

        // can delete offline boards without internet connection
        val canDeleteBoard = board.serverId == null || context.hasNetworkConnection()

        if (!canDeleteBoard) {
            this.showToast(R.string.error_no_connection, true)
            return@let
        }

        board.isMarkedDeleted = true
        DrawingManager.updateDrawing(board)

        reloadBoards()

        binding?.root?.let { root ->
            val syncExecutor = syncTaskExecutor
            deleteDrawingSnackBar = root.showSnackbar(
                text = getString(R.string.boards_fragment_msg_board_deleted),
                anchorView = R.id.bottom_navigation,
                actionText = getString(R.string.boards_button_undo),
                onAction = {
                    board.isMarkedDeleted = false
                    DrawingManager.updateDrawing(board)

                    reloadBoards()
                    startProductTour()
                },
                onDismiss = { dismissEvent ->
                    deleteDrawingSnackBar = null
                    if (dismissEvent != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                        //run delete process
                        syncExecutor.deleteBoard(drawingId)
                    }
                }
            )
        }
    }

    /**
     * Falls back to UPDATED_DATE when nothing is saved; valueOf throws IllegalArgumentException
     * for a stored name that is not a CollectionSortType constant. Runs during construction
     * through the sortType initializer.
     */
    private fun getSavedSortType(): CollectionSortType {
        return CollectionSortType.valueOf(
            SettingsPreferencesFactory.settings.sortType
                ?: CollectionSortType.UPDATED_DATE.name
        )
    }

}
