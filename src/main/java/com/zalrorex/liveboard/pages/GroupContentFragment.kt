/*
 * Hosts one group's three tabs (boards, recordings and members) as swapped child fragments, with a
 * toolbar, a bottom navigation bar and a floating action menu. The tab bar and back navigation
 * call changeCurrentTab, which replaces the child, records the tab history and refreshes the
 * toolbar sort item and the floating menu. The current child is held as a Filterable in content,
 * so the group filter, search text and sort order are pushed to it, and to each newly attached
 * child through onAttachFragment. Account flags stored in AccountPreferences decide which floating
 * menu buttons are shown, and they are re-read when observed account tasks finish. Importing a PDF
 * runs from a picker result through PDF dialogs to the listener callbacks.
 */
package com.zalrorex.liveboard.pages

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.pages.fragments.RecordingsFragment
import com.zalrorex.liveboard.persistence.AccountPreferences
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.persistence.data.SortType
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.DialogUtils
import com.zalrorex.liveboard.util.IntentUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.NetworkUtil
import com.zalrorex.liveboard.viewmodel.MainActivityViewModel
import com.zalrorex.liveboard.widget.Filterable
import com.zalrorex.liveboard.widget.FloatingMenu
import com.zalrorex.liveboard.widget.FloatingMenuItem
import java.util.Stack

class GroupContentFragment : Fragment(), ImportPdfDialog.Listener, ImportPdfOptionsDialog.Listener,
    SignInToCreatePdfDialog.Listener, AddGroupMemberDialog.Listener{

    /**
     * Holds the argument key and request code shared by the factory, onCreate and
     * onActivityResult.
     */
    companion object {
        private const val ARG_GROUP_ID = "arg.group_id"

        @JvmStatic
        fun newInstance(groupId: String?): GroupContentFragment {
            val args = Bundle()
            args.putString(ARG_GROUP_ID, groupId)
            val fragment = GroupContentFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Sent with the picker intent and checked in onActivityResult, so that only the PDF
         * picker's result is handled there.
         */
        private const val REQUEST_PDF_FILE = 7
    }

    /**
     * One value per bottom navigation item; updateSelectedTab maps each value back to its menu id.
     */
    enum class Tab {
        BOARDS, RECORDINGS, CONTACTS
    }

    private var groupId: String? = null
    /**
     * Last search text typed, kept so it can be handed to children created later and put back into
     * the SearchView when the toolbar is rebuilt.
     */
    private var searchParam: String? = null
    /**
     * The child currently in nestedContainer; sort, search and filter calls go through this
     * reference, and it is null after onDetach.
     */
    private var content: Filterable? = null
    /**
     * Null until the first tab is shown; onViewCreated uses null to tell a first creation from a
     * rebuilt view.
     */
    private var currentTab: Tab? = null
    /**
     * Previously visited tabs, each kept at most once; popBackStack pops them for back navigation.
     */
    private var tabsBackStack: Stack<Tab> = Stack()
    private lateinit var sortItem: MenuItem
    private lateinit var viewModel: MainActivityViewModel
    /**
     * Whether the board sub-buttons are expanded; updateFabOptions reads it to show the buttons
     * again after their visibility has been recalculated.
     */
    private var boardFabOptionsOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be built through newInstance; without arguments it throws instead of
        // running without a group.
        val arguments = arguments ?: throw IllegalArgumentException("Non arguments found")
        groupId = arguments.getString(ARG_GROUP_ID)
        viewModel = ViewModelProviders.of(requireActivity())
                .get(MainActivityViewModel::class.java)
        // The instance is retained, so currentTab, tabsBackStack and searchParam keep their values
        // while the view is recreated.
        setRetainInstance(true)
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        // Each child attached here, whether new after a tab switch or restored, gets the current
        // group filter and search text before it shows data.
        if (childFragment is Filterable) {
            val filterable: Filterable = childFragment
            filterable.onFilter(groupId)
            filterable.onSearch(searchParam)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Setting the flags to 0 clears any system UI visibility flags left on the activity's
        // decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window: Window = requireActivity().window
            val decorView: View = window.decorView
            decorView.systemUiVisibility = 0
        }
        return inflater.inflate(R.layout.fragment_group_content, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initToolbar has to run before changeCurrentTab, because it assigns the lateinit sortItem
        // that changeCurrentTab sets visible or hidden.
        initFabOptions()
        initBottomNavigationBar()
        initToolbar()
        if (currentTab == null) {
            changeCurrentTab(Tab.BOARDS, false)
        } else {
            // On a rebuilt view the existing child in nestedContainer is reused rather than
            // replaced, and the sort item is shown only if that child is the boards tab.
            content = childFragmentManager.findFragmentById(R.id.nestedContainer) as Filterable
            sortItem.isVisible = currentTab == Tab.BOARDS
        }
        updateFabOptions()

        val app: LiveBoardApplication = requireContext().applicationContext as LiveBoardApplication
        // Registered with this fragment as owner; accountTaskObs then refreshes the floating menu
        // when the matching account tasks finish.
        AccountTaskExecutor.getInstance(app)
            .addObserver(this, accountTaskObs, 16)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker, another request code or missing data is ignored without any message.
        if (requestCode == REQUEST_PDF_FILE && resultCode == Activity.RESULT_OK && data != null) {
            val pdfFile: Uri? = data.data
            if (pdfFile != null) {
                val context: Context = requireContext()
                // The flag defaults to false when there is no current account, so the import is
                // then treated as limited.
                val isUnlimited: Boolean = AccountPreferences.current(context)
                        ?.canImportPDFUnlimited?.get(context) ?: false

                // A limited account that is signed in asks for fresh account data, so that the
                // limits and buttons can be updated through accountTaskObs once the sync reports
                // back.
                if (!isUnlimited && isSignedIn()) {
                    val app: LiveBoardApplication = context.applicationContext as LiveBoardApplication
                    AccountTaskExecutor.getInstance(app).syncAccountData()
                }
                // Falls back to 50 when no account preferences exist; the value is handed to the
                // viewer dialog together with the chosen file and the current group.
                val maxFreePages: Int = AccountPreferences.current(context)
                        ?.maxSessionPages?.get(context) ?: 50

                val config = PdfConverterService.ImportPdfConfigs(
                        pdfFile = pdfFile,
                        groupId = groupId
                )
                // Shown through childFragmentManager, so the dialog belongs to this fragment.
                PDFViewerDialog.newInstance(config, maxFreePages).show(
                        childFragmentManager, PDFViewerDialog::class.java.simpleName)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the child reference stops search and sort callbacks from reaching a child of a
        // detached fragment.
        content = null
    }

    private fun initFabOptions() {
        requireView().findViewById<FloatingMenuItem>(R.id.createBoardButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // The create and join dialogs go to the parent fragment manager, while the PDF,
                // sign-in and add-member dialogs use childFragmentManager.
                val mgr: FragmentManager? = fragmentManager
                if (mgr != null) {
                    LogUtils.log("Create Board button clicked", GroupContentFragment::class.java)
                    AnalyticsUtils.logEvent("boards_create_board_dialog_open")
                    CreateBoardDialog.newInstance(groupId).show(mgr, CreateBoardDialog::class.java.simpleName)
                    // Passing false collapses the sub-buttons and overlay but leaves the main
                    // options button visible.
                    hideBoardFabOptions(false)
                }
            }
        })

        requireView().findViewById<FloatingMenuItem>(R.id.joinBoardButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                val mgr: FragmentManager? = fragmentManager
                if (mgr != null) {
                    LogUtils.log("Join session button clicked", GroupContentFragment::class.java)
                    AnalyticsUtils.logEvent("boards_join_board_dialog_open")
                    hideBoardFabOptions(false)
                    DialogUtils.showAllowingStateLoss(mgr, JoinDialog.newInstance())
                }
            }
        })

        requireView().findViewById<FloatingMenuItem>(R.id.createBoardFromPdfButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val mActivity: Context? = context
                if (mActivity != null) {
                    LogUtils.log("Create Pdf Board button clicked", GroupContentFragment::class.java)
                    AnalyticsUtils.logEvent("boards_create_pdf_board_dialog_open")
                    hideBoardFabOptions(false)

                    // A signed-out user is sent to the sign-in prompt, whose openSignIn callback
                    // below starts sign-in; picking a file happens only when an account is stored.
                    if(!isSignedIn()) {
                        SignInToCreatePdfDialog.newInstance().show(childFragmentManager,
                                SignInToCreatePdfDialog::class.java.simpleName)

                    } else {
                        val importPdfIntent = IntentUtils.createPickLocalPdfIntent()
                        // The picker starts only if some app can handle the intent; otherwise a
                        // short snackbar is shown and nothing else happens.
                        if (IntentUtils.ensureApplication(mActivity, importPdfIntent)) {
                            startActivityForResult(importPdfIntent, REQUEST_PDF_FILE)
                        } else {
                            Snackbar.make(requireView(), R.string.warning_pdf_app_not_found, Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })

        requireView().findViewById<FloatingMenu>(R.id.optionsMenu).setOptionsButtonClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // The same button has a different job per tab: it invites members on CONTACTS,
                // toggles the sub-buttons on BOARDS, and does nothing on RECORDINGS, where
                // updateFabOptions hides it.
                if (currentTab == Tab.CONTACTS){
                    AddGroupMemberDialog.newInstance(groupId)
                            .show(childFragmentManager, AddGroupMemberDialog::class.java.simpleName)
                } else if (currentTab == Tab.BOARDS) {
                    if (boardFabOptionsOpen) {
                        hideBoardFabOptions(false)
                    } else {
                        showBoardFabOptions(true)
                    }
                }
            }
        })


        // Tapping the dimmed overlay behind the expanded menu collapses it.
        requireView().findViewById<FrameLayout>(R.id.optionsOverlay).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                hideBoardFabOptions(false)
            }
        })
    }

    private fun initBottomNavigationBar() {
        // The members tab exists only inside a group; changeGroup updates the same item when the
        // group changes.
        requireView().findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.findItem(R.id.action_contacts).isVisible = (groupId != null)

        requireView().findViewById<BottomNavigationView>(R.id.bottomNavigation)
                .setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
                    override fun onNavigationItemSelected(item: MenuItem): Boolean {
                        // Selections before the fragment is started return false, so the item is
                        // not marked as selected and no tab switch or event is logged.
                        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                            return false
                        }
                        when (item.itemId) {
                            R.id.action_boards -> {
                                AnalyticsUtils.logEvent("tab_boards_open")
                                // Passing true records the tab being left, so the back button can
                                // return to it.
                                changeCurrentTab(Tab.BOARDS, true)
                                return true
                            }
                            R.id.action_recordings -> {
                                AnalyticsUtils.logEvent("tab_recordings_open")
                                changeCurrentTab(Tab.RECORDINGS, true)
                                return true
                            }
                            R.id.action_contacts -> {
                                AnalyticsUtils.logEvent("tab_members_open")
                                changeCurrentTab(Tab.CONTACTS, true)
                                return true
                            }
                            else -> return false
                        }
                    }
                })
    }

    private fun initToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.group_content_menu)
        // The sort item is stored in a field because changeCurrentTab toggles its visibility per
        // tab.
        sortItem = requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.itemSort)
        val sortItemCreateDate = requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.itemSortByCreateDate)
        val sortItemUpdateDate = requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.itemSortByUpdatedDate)
        sortItemCreateDate.setOnMenuItemClickListener(sortItemClickListener)
        sortItemUpdateDate.setOnMenuItemClickListener(sortItemClickListener)
        val sortType: String? = GeneralPreferences.SORT_TYPE.get(requireContext())
        // The saved sort type checks the matching menu item; a missing or unknown value leaves
        // both items unchecked.
        when(sortType){
            SortType.CREATED_DATE.name -> sortItemCreateDate.setChecked(true)
            SortType.UPDATED_DATE.name -> sortItemUpdateDate.setChecked(true)
        }
        val searchMenuItem: MenuItem = requireView().findViewById<Toolbar>(R.id.toolbar).getMenu().findItem(R.id.action_search)
        val searchView: SearchView = searchMenuItem.getActionView() as SearchView
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                // A null currentTab is logged as a boards event, as is done on collapse.
                val help: String = when (currentTab) {
                    Tab.BOARDS -> {
                        "boards_search_open"
                    }
                    Tab.RECORDINGS -> {
                        "recordings_search_open"
                    }
                    Tab.CONTACTS -> {
                        "members_search_open"
                    }
                    else -> {
                        "boards_search_open"
                    }
                }
                AnalyticsUtils.logEvent(help)
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                val help: String = when (currentTab) {
                    Tab.BOARDS -> {
                        "boards_search_close"
                    }
                    Tab.RECORDINGS -> {
                        "recordings_search_close"
                    }
                    Tab.CONTACTS -> {
                        "members_search_close"
                    }
                    else -> {
                        "boards_search_close"
                    }
                }
                AnalyticsUtils.logEvent(help)
                return true
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning true consumes the submit without doing anything, since the list is
                // already filtered as the user types.
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // The text is stored first so a child attached later gets it through
                // onAttachFragment, and is forwarded now if a child exists.
                searchParam = newText
                if (content != null) {
                    content!!.onSearch(searchParam)
                }
                return true
            }
        })
        // After the view is recreated on a retained instance, the earlier query is restored
        // without being submitted.
        if (searchParam != null) {
            searchView.setQuery(searchParam, false)
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val mActivity: Activity? = activity
                if (mActivity != null) {
                    (mActivity as MainActivity).openDrawer()
                }
            }
        })
        updateToolbar()
    }

    fun changeGroup(groupServerId: String?) {
        // Nothing changes if the navigation view is missing from the layout; requireView itself
        // throws when there is no view.
        val bottomNavigation: BottomNavigationView? = requireView().findViewById(R.id.bottomNavigation)
        if (bottomNavigation != null) {
            this.groupId = groupServerId
            val contactsItem = bottomNavigation.menu.findItem(R.id.action_contacts)
            contactsItem.isVisible = (this.groupId != null)
            // The visible child is filtered again for the new group, and then the title, colors
            // and floating menu are recalculated.
            reloadCurrentContent()
            updateToolbar()
            updateFabOptions()
        }
    }

    override fun onOpenBoard(boardId: Long) {
        val mActivity: Activity? = activity
        if (mActivity != null) {
            // Signed-in users open the board through the session executor; otherwise BoardActivity
            // is started for a result that goes to the activity, not to this fragment.
            if (isSignedIn()) {
                val app: Application = mActivity.application
                SessionTaskExecutor.getInstance(app).openSession(boardId)
            } else {
                mActivity.startActivityForResult(BoardActivity.makeIntent(mActivity, boardId), 100)
            }
        }
    }

    override fun onUpgradeToPremium() {
        val mActivity: Activity? = activity
        if (mActivity != null) {
            SubscriptionsDialog.showSubscriptionScreen(mActivity, 6)
        }
    }

    override fun onBoardCreated() {
        // A created board is picked up by filtering the boards tab again; other tabs are left
        // alone.
        if (content is BoardsFragment) {
            (content as BoardsFragment)?.onFilter(groupId)
        }
    }

    override fun onBoardDeleted() {
        // Refreshing the same way as for a created board makes the deleted board disappear from
        // the list.
        if (content is BoardsFragment) {

            (content as BoardsFragment)?.onFilter(groupId)
        }
    }

    override fun onImportPdfPages(importConfigs: PdfConverterService.ImportPdfConfigs) {
          // Moves from the options step to the import dialog, keeping the same configuration of
          // file and group.
          ImportPdfDialog.newInstance(importConfigs).
            show(childFragmentManager, ImportPdfDialog::class.simpleName)
    }

    override fun openSignIn() {

        // Started on the activity, so the sign-in result is delivered there.
        activity?.let {
            it.startActivityForResult(
                SignInActivity.makeReturnIntent(it, null),
               40
            )
        }
    }

    // ----- AddGroupMemberDialog.Listener Implementation ------
    override fun onAddContacts(emails: List<String>) {
        // Does nothing without an activity or a group; without a connection it shows a long toast
        // and sends nothing.
        activity?.let { act ->
            groupId?.let { currentGroupId ->
                if (NetworkUtil.hasConnection(act)) {
                    SyncTaskExecutor.getInstance(act.application).addContactsToGroup(currentGroupId, emails)
                } else {
                    Toast.makeText(act, R.string.error_no_connection, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun reloadCurrentContent() {
        // Only the current child is filtered again; children replaced earlier get the filter when
        // they attach.
        if (content != null) {
            content?.onFilter(groupId)
        }
    }

    /**
     * Returns false when the history is empty, so the caller can handle back itself.
     */
    fun popBackStack(): Boolean {
        if (tabsBackStack.isEmpty()) {
            return false
        }
        val tab = tabsBackStack.pop()
        // The tab is switched before the bar selection is set, so if the selection listener fires,
        // its changeCurrentTab call finds the tab already current and returns without adding to
        // the history.
        changeCurrentTab(tab, false)
        updateSelectedTab()
        return true
    }

    private fun changeCurrentTab(tab: Tab, addToBackStack: Boolean) {
        // Selecting the current tab again does nothing, so no duplicate fragment is created and
        // nothing is pushed.
        if (currentTab == tab) {
            return
        }
        if (addToBackStack) {
            // The target tab is removed from the history, and then the tab being left is pushed.
            // Example: after BOARDS, RECORDINGS and CONTACTS the stack is [BOARDS, RECORDINGS];
            // switching to BOARDS gives [RECORDINGS, CONTACTS].
            updateBackStack(tab)
            tabsBackStack.push(currentTab)
        }
        currentTab = tab
        val fragment: Fragment
        when (tab) {
            Tab.BOARDS -> {
                LogUtils.log("Switching to BOARDS tab", GroupContentFragment::class.java)
                sortItem!!.isVisible = true
                // A new child is built on each switch, so the earlier tab's state is not kept;
                // onAttachFragment gives it the filter and search.
                fragment = BoardsFragment.newInstance()
            }
            Tab.RECORDINGS -> {
                LogUtils.log("Switching to RECORDINGS tab", GroupContentFragment::class.java)
                sortItem!!.isVisible = false
                fragment = RecordingsFragment.newInstance()
            }
            Tab.CONTACTS -> {
                LogUtils.log("Switching to CONTACTS tab", GroupContentFragment::class.java)
                sortItem!!.isVisible = false
                fragment = MembersFragment.newInstance()
            }
        }
        // content is set before the commit, which runs later, so sort and search calls made before
        // the child attaches still reach the new child object.
        content = fragment as Filterable
        childFragmentManager
                .beginTransaction()
                .replace(R.id.nestedContainer, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commit()
        // The floating menu depends on currentTab, so it is recalculated after the field changes.
        updateFabOptions()
    }

    // Drops an earlier occurrence of the tab so it is kept only once in the back stack
    private fun updateBackStack(tab: Tab) {
        // Stack.search counts from the top starting at 1, while removeAt counts from the bottom
        // starting at 0. Example: with [BOARDS, RECORDINGS] from bottom to top, search(BOARDS)
        // returns 2 and removeAt(2 - 2) removes BOARDS.
        val indexOf = tabsBackStack.search(tab)
        if (indexOf != -1) {
            tabsBackStack.removeAt(tabsBackStack.size - indexOf)
        }
    }

    fun updateToolbar() {
        val mActivity: Activity? = activity
        if (mActivity != null) {
            // Read into a local so the null check stays valid while the field may be reset below.
            val groupId: String? = this.groupId
            if (groupId != null) {
                // A group that cannot be found resets groupId to null, so every later filter and
                // menu call acts as if no group were selected.
                val group = GroupContactManager.getGroup(groupId)
                if (group != null) {
                    requireView().findViewById<Toolbar>(R.id.toolbar).title = group.getName()
                    // Status bar and toolbar colors follow the group's colors only on Lollipop and
                    // later; the title is set on all versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val window: Window = mActivity.window
                        window.statusBarColor = group.getPrimaryColorDark()
                        requireView().findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(group.getPrimaryColor())
                    }
                    return
                }
                this.groupId = null
            }
            // Used without a group, or when the group was not found, with the default title and
            // out-of-group colors.
            requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.default_group_name)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val mWindow: Window = mActivity.window
                mWindow.statusBarColor = resources.getColor(R.color.out_of_group_boards_primary_dark)
                requireView().findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(resources.getColor(R.color.out_of_group_boards_primary))
            }
        }
    }

    private fun updateSelectedTab() {
        val bottomNavigation = requireView().findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Only reached from popBackStack after changeCurrentTab has set a tab, and a null tab
        // throws.
        if (currentTab != null) {
            when (currentTab) {
                Tab.BOARDS -> {
                    bottomNavigation.selectedItemId = R.id.action_boards
                    return
                }
                Tab.RECORDINGS -> {
                    bottomNavigation.selectedItemId = R.id.action_recordings
                    return
                }
                Tab.CONTACTS -> {
                    bottomNavigation.selectedItemId = R.id.action_contacts
                    return
                }
                else -> {
                }
            }
        }
        throw IllegalArgumentException("Not supported current tab: $currentTab")
    }

    private fun updateFabOptions() {
        val context: Context? = context

        // Without a context, for example before attach, the menu is left unchanged.
        if (context != null) {
            val groupId: String? = groupId
            when(currentTab) {
                Tab.BOARDS -> {
                    // Members of someone else's group can neither add boards nor invite people, so
                    // the whole menu, main button included, is hidden.
                    if (groupId != null && !GroupContactManager.isMyGroup(context, groupId)) {
                        hideBoardFabOptions(true)
                        return
                    }
                    requireView().findViewById<FloatingMenu>(R.id.optionsMenu)?.setOptionsButtonImageRes(R.drawable.ic_add_white)
                    val accPrefs: AccountPreferences? = AccountPreferences.current(context)
                    // Without account preferences nothing can be checked, so the menu is hidden.
                    if (accPrefs == null) {
                        hideBoardFabOptions(true)
                        return
                    }

                    var canCreateSession: Boolean = accPrefs.canCreateSession.get(context)
                    val canJoinSession: Boolean = accPrefs.canJoinSessionByCode.get(context)

                    // The main button is hidden when none of the sub-buttons could be shown.
                    if (!canCreateSession && !canJoinSession) {
                        hideBoardFabOptions(true)
                        return
                    }

                    requireView().findViewById<FloatingMenuItem>(R.id.createBoardButton).setDoNotShow(!canCreateSession)

                    requireView().findViewById<FloatingMenuItem>(R.id.createBoardFromPdfButton).setDoNotShow(!canCreateSession)

                    if (canCreateSession) {
                        val isPDFUnlimited: Boolean = accPrefs.canImportPDFUnlimited.get(context)
                        val isEnterprise: Boolean = accPrefs.isEnterprise.get(context)
                        val isSubscriptionUpgradable: Boolean = accPrefs.isSubscriptionUpgradable.get(context)

                        requireView().findViewById<FloatingMenuItem>(R.id.createBoardFromPdfButton).isLabeled = !isPDFUnlimited

                        // Here canCreateSession is reused to mean the PDF button may be shown.
                        // Example: not unlimited, not enterprise and upgradable gives true, so a
                        // labeled button is shown; enterprise and not unlimited gives false and
                        // hides it.
                        canCreateSession = (!isEnterprise && isSubscriptionUpgradable) || isPDFUnlimited

                        requireView().findViewById<FloatingMenuItem>(R.id.createBoardFromPdfButton).setDoNotShow( !canCreateSession)
                    }

                    requireView().findViewById<FloatingMenuItem>(R.id.joinBoardButton).setDoNotShow(!canJoinSession)

                    requireView().findViewById<FloatingMenu>(R.id.optionsMenu)?.showOptionsButton()
                    // An expanded menu is re-shown without animation, so it reflects the
                    // sub-button visibility just set.
                    if (boardFabOptionsOpen) {
                        showBoardFabOptions(false)
                    }
                }

                Tab.RECORDINGS -> {
                    hideBoardFabOptions(true)
                }

                Tab.CONTACTS -> {
                    if (groupId != null && !GroupContactManager.isMyGroup(context, groupId)) {
                        hideBoardFabOptions(true)
                        return
                    }
                    requireView().findViewById<FloatingMenu>(R.id.optionsMenu)?.setOptionsButtonImageRes(R.drawable.ic_invite_participant)
                    requireView().findViewById<FloatingMenu>(R.id.optionsMenu)?.showOptionsButton()
                }
            }

        }
    }


    private fun hideBoardFabOptions(withPlusButton: Boolean) {
        // true also hides the main options button; false only collapses the sub-buttons and
        // overlay.
        if (withPlusButton) {
            requireView().findViewById<FloatingMenu>(R.id.optionsMenu)?.hideOptionsButton()
        }
        boardFabOptionsOpen = false

        if (currentTab == Tab.BOARDS) {
            // The close event is logged on the boards tab on every call, even when the menu was
            // already closed.
            AnalyticsUtils.logEvent("boards_plus_close")
        }

        requireView().findViewById<FloatingMenu>(R.id.optionsMenu)?.hide()
        val ov: FrameLayout? = requireView().findViewById(R.id.optionsOverlay)
        // The overlay fades to transparent and is set to GONE only when the fade ends, and only if
        // it was visible.
        if (ov != null && ov.visibility == View.VISIBLE) {
            ov.animate()
                .alpha(0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        val ov: FrameLayout? = requireView().findViewById(R.id.optionsOverlay)
                        ov?.visibility = View.GONE
                    }
                })
        }
    }

    private fun showBoardFabOptions(animate: Boolean) {
        boardFabOptionsOpen = true
        // The open event is logged on the boards tab for both the animated and the immediate path.
        if (currentTab == Tab.BOARDS) {
            AnalyticsUtils.logEvent("boards_plus_open")
        }
        requireView().findViewById<FloatingMenu>(R.id.optionsMenu)?.show(animate)

        val ov: FrameLayout? = requireView().findViewById(R.id.optionsOverlay)
        if (ov != null) {
            if (animate) {
                // An overlay that is already visible is not animated again; a hidden one becomes
                // visible as the fade to 0.9 starts.
                if (ov.visibility != View.VISIBLE) {
                    ov.animate()
                        .alpha(0.9f)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationStart(animation: Animator?) {
                                val ov: FrameLayout? = requireView().findViewById(R.id.optionsOverlay)
                                ov?.visibility = View.VISIBLE
                            }
                        })
                }
            } else {
                // Without animation the overlay appears at once, as when updateFabOptions restores
                // an expanded menu.
                ov.alpha = 0.9f
                ov.visibility = View.VISIBLE
            }
        }
    }

    private val sortItemClickListener: MenuItem.OnMenuItemClickListener = object: MenuItem.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            // Returns false when the fragment has no context or the item is null, so the click is
            // not consumed.
            val context: Context = context ?: return false
            if(item == null) {
                return false
            }
            when(item.itemId) {
                R.id.itemSortByCreateDate -> {
                    LogUtils.log("Sort by created date click", GroupContentFragment::class.java)
                    item.isChecked = true
                    // The choice is saved before it is sent to the child, so initToolbar checks
                    // the same item next time, and the current child re-sorts now.
                    GeneralPreferences.SORT_TYPE.set(context, SortType.CREATED_DATE.name)
                    content?.onSort(SortType.CREATED_DATE)
                    return true
                }
                R.id.itemSortByUpdatedDate -> {
                    LogUtils.log("Sort by updated date click", GroupContentFragment::class.java)
                    item.isChecked = true
                    GeneralPreferences.SORT_TYPE.set(context, SortType.UPDATED_DATE.name)
                    content?.onSort(SortType.UPDATED_DATE)
                    return true
                }
                else -> return false
            }
        }
    }

    private val accountTaskObs: Observer<AccountTaskExecutor.Task> = object : Observer<AccountTaskExecutor.Task> {
        override fun onChanged(task: AccountTaskExecutor.Task) {
            // Only these two task codes with result 1 trigger a refresh; other tasks and results
            // are ignored.
            if ((task.task == 10 ||
                    task.task == 3) &&
                    task.result == 1) {
                updateFabOptions()
            }
        }
    }

    private fun isSignedIn(): Boolean {
        // Signed in means a current account is stored in the preferences; without a context it
        // returns false.
        val ctx: Context = context ?: return false
        return GeneralPreferences.CURRENT_ACCOUNT.get(ctx) != null
    }

}
