/*
 * Hosts the main screen: a ViewPager2 of five tab fragments switched only from a bottom navigation
 * bar, plus a top notification banner whose content and the window's status-bar colour depend on
 * the current account. updateNotificationView decides the banner. An unverified account gets the
 * email-verification banner with a resend countdown driven by the view model's LiveData. A
 * free-subscription account gets a promo, boards-limit, recordings-limit or premium banner, and
 * every other case hides it. The decision is re-run by task observers registered in onCreate and
 * by the shared selected-collection LiveData, and those observers reach the views only through a
 * null check on binding.
 */
package com.zalrorex.liveboard.pages.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import coil.Coil
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentDashboardBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.BillingTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.fragments.assessments.AssessmentTemplatesFragment
import com.zalrorex.liveboard.pages.viewModels.DashBoardViewModel
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.services.analytics.MixpanelAssessment
import com.zalrorex.liveboard.util.ColorGradations
import com.zalrorex.liveboard.util.EnumTypes
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconRedesign
import com.zalrorex.liveboard.util.image.getApplication
import com.zalrorex.liveboard.util.image.getCircleDrawableWithPlaceHolder
import com.zalrorex.liveboard.util.registerFragmentLifecycleLogger
import com.zalrorex.liveboard.util.startActivityIfFound
import com.zalrorex.liveboard.viewmodel.MainActivityViewModel
import com.zalrorex.liveboard.widget.redesign.drawer.AccountDrawerFragment
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

class DashboardFragment : Fragment() {
    companion object {
        /**
         * Bundle key under which newInstance(openFrom) stores an OpenType for initNavigationView
         * to read.
         */
        const val ARG_OPEN_FROM = "arg.open_from"
        /**
         * The only openFrom value that produces a non-empty argument bundle; it is also passed on
         * to the HomeFragment on the first tab.
         */
        const val SHORTCUT_JOIN_SESSION_TYPE = "arg.open_from.SHORTCUT_JOIN_SESSION"
        fun newInstance() = DashboardFragment()
        /**
         * Any other openFrom yields an empty bundle, which initNavigationView treats like no
         * arguments and shows a plain HomeFragment.
         */
        fun newInstance(openFrom: String): DashboardFragment {
            val fragment = DashboardFragment()
            val bundle = Bundle()
            if (openFrom == SHORTCUT_JOIN_SESSION_TYPE)
                bundle.putSerializable(ARG_OPEN_FROM, OpenType.SHORTCUT_JOIN_SESSION)
            fragment.arguments = bundle
            return fragment
        }
        /**
         * Plan ids compared with the current account's planId; each banner path below checks this
         * list first and shows the promo-code banner on a match instead of a limit or premium
         * banner.
         */
        val freePlans = listOf("5e7cf5bff07adfee7c7db399", "5bdbf0ec52ad8fc7037a7dbc", "5fdbcd532d1a71516c90ead2")
    }

    //region==========================================Private parameters==========================================
    private val accountPreferences = AccountPreferencesFactory.accountsPreferences
    /**
     * Scoped to the activity, so the selected collection and live sessions are shared with sibling
     * fragments and outlive this fragment's view.
     */
    private val dashBoardViewModel by activityViewModels<DashBoardViewModel>()
    private val activityViewModel by activityViewModels<MainActivityViewModel>()
    /**
     * Non-null only between onCreateView and onDestroyView; callbacks that can arrive outside that
     * window go through binding?.let.
     */
    private var binding: FragmentDashboardBinding? = null

    enum class OpenType {
        UNKNOWN,
        SHORTCUT_JOIN_SESSION
    }

    /**
     * Remembers which collection last drove a banner so updateNotificationState can redraw it;
     * null until the groups tab or a limit banner sets it, and while null that method shows
     * nothing.
     */
    private var notificationType: DashBoardViewModel.SelectedCollection? = null
    /**
     * Assigned in onCreate, before any view or observer callback can use it.
     */
    private lateinit var syncTaskExecutor: SyncTaskExecutor
    private lateinit var accountTaskExecutor: AccountTaskExecutor
    //endregion

    //region==========================================Life Cycles==========================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerFragmentLifecycleLogger()
        // All three executor observers are added in onCreate with the fragment as owner, before
        // any view exists, which is why each callback checks binding before touching views.
        BillingTaskExecutor.getInstance(getApplication() as LiveBoardApplication).addObserver(this, billingTaskObs)
        syncTaskExecutor = SyncTaskExecutor.getInstance(getApplication() as LiveBoardApplication)
        syncTaskExecutor.addObserver(this, syncTaskObs, 33)
        accountTaskExecutor = AccountTaskExecutor.getInstance(getApplication() as LiveBoardApplication)
        accountTaskExecutor.addObserver(this, accountTaskObs)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = FragmentDashboardBinding.inflate(inflater, container, false).also {
        binding = it
    }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The navigation bar and banner are configured before observeData, so the current LiveData
        // values delivered to new observers find the views already set up.
        binding?.apply {
            initNavigationView(this)
            initNotificationView(this)
            initAssessmentNewBadge(this)
        }
        observeData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the adapter lets ViewPager2 release the FragmentStateAdapter, which is tied to
        // this view's lifecycle, before the binding is dropped.
        binding?.pager?.adapter = null
        binding = null
        // Clearing this makes the next onViewCreated register a fresh countdown observer on the
        // new viewLifecycleOwner; left set, updateNotificationView would skip registration and the
        // countdown would no longer update the banner.
        resendVerificationCountDownObserver = null
    }

    //endregion

    //region==========================================Task Observers for async tasks==========================================
    private val syncTaskObs =
        Observer<SyncTaskExecutor.Task> {
            // Reacts only to sync task codes 6, 5, 22, 23 and 30 that finished with result 1;
            // requestCode 1 additionally means data carries a board to open.
            if (it.task == 6 || it.task == 5 || it.task == 22 || it.task == 23 || it.task == 30) {
                if (it.result == 1) {
                    if (it.requestCode == 1) {
                        // Relies on data being a DrawingEntity whenever requestCode is 1, and on
                        // the host activity being MainActivity.
                        val entity = it.data as DrawingEntity
                        (activity as MainActivity).openBoard(
                            entity.id,
                            BoardOpenType.CopyBoard
                        )
                    }
                    // The banner is refreshed after each of these tasks succeeds, whether or not a
                    // board was opened.
                    binding?.let { binding -> updateNotificationView(binding) }
                }
            }
        }

    private val accountTaskObs =
        Observer<AccountTaskExecutor.Task> {
            // Account task codes 12 and 28 refresh the banner, while 6 and 19 reload the avatar in
            // the navigation bar; both react only to result 1.
            if (it.task == 12 || it.task == 28) {
                if (it.result == 1) {
                    binding?.let { binding -> updateNotificationView(binding) }
                }
            } else if (it.task == 6 || it.task == 19) {
                if (it.result == 1) {
                    binding?.let { binding -> loadProfileImage(binding) }
                }
            }
        }

    private val billingTaskObs =
        Observer<BillingTaskExecutor.Task> {
            // Successful billing task codes 2 and 3 re-run the banner decision, since the
            // account's subscription fields feed it.
            if (it.task == 2 || it.task == 3) {
                if (it.result == 1) {
                    binding?.let { binding -> updateNotificationView(binding) }
                }
            }
        }
    //endregion

    /**
     * Initialize navigation view.
     * */
    private fun initNavigationView(binding: FragmentDashboardBinding) {
        val viewpager = binding.pager
        // The first tab defaults to a plain HomeFragment and is replaced below when the fragment
        // was opened with SHORTCUT_JOIN_SESSION.
        var mReceiveMeeting: Fragment = HomeFragment.newInstance()
        arguments?.also {
            (it.getSerializable(ARG_OPEN_FROM) as? OpenType)
                .also { openValue ->
                    if (openValue == OpenType.SHORTCUT_JOIN_SESSION)
                        mReceiveMeeting = HomeFragment.newInstance(SHORTCUT_JOIN_SESSION_TYPE)
                }
        }
        // The order must match the bottom menu: the selection listener pages to indices 0 to 3,
        // and getItemCount uses the menu size, so the menu must not hold more items than this
        // list.
        val tabsFragment = listOf<Fragment>(
            mReceiveMeeting,//Dashboard
            GroupsFragment.newInstance(),//Groups
            AssessmentTemplatesFragment.newInstance(),//Assessments
            SessionNotificationFragment.newInstance(),//Notification
            EmptyFragment.newInstance(),//Account
        )

        val adapter =
            object : FragmentStateAdapter(childFragmentManager, this.viewLifecycleOwner.lifecycle) {
                override fun getItemCount(): Int {
                    return binding.bottomNavigation.menu.size()
                }

                override fun createFragment(position: Int): Fragment {
                    return tabsFragment[position]
                }
            }
        viewpager.adapter = adapter
        // A limit equal to the tab count keeps all five pages created, so switching tabs never
        // rebuilds a page.
        viewpager.offscreenPageLimit = tabsFragment.size
        // Swiping is disabled, so pages change only through the bottom navigation listener below.
        viewpager.isUserInputEnabled = false
        binding.bottomNavigation.setOnItemSelectedListener {
            val itemId = it.itemId
            when (itemId) {
                R.id.bottom_nav_dashboard -> {
                    // Passing false jumps to the page without the smooth-scroll animation.
                    binding.pager.setCurrentItem(0, false)
                }
                R.id.bottom_nav_group -> {//Groups
                    binding.pager.setCurrentItem(1, false)
                    // Publishing GROUPS makes the selectedCollection observer in observeData
                    // choose a banner, while notificationType is set to RECORDINGS for later
                    // updateNotificationState calls.
                    dashBoardViewModel.setSelectedCollection(DashBoardViewModel.SelectedCollection.GROUPS)
                    notificationType = DashBoardViewModel.SelectedCollection.RECORDINGS
                }
                R.id.bottom_bav_assessment -> {//Assessments
                    // Persisting false hides the badge now and keeps initAssessmentNewBadge from
                    // showing it on later views.
                    SettingsPreferencesFactory.settings.shouldShowAssessmentBadge = false
                    binding.badgeNew.visibility = View.GONE
                    MixpanelAssessment.logAssessmentTemplatesTabClick()
                    binding.pager.setCurrentItem(2, false)
                }
                R.id.bottom_nav_notification -> {//Notification
                    binding.pager.setCurrentItem(3, false)
                    dashBoardViewModel.setSelectedCollection(DashBoardViewModel.SelectedCollection.GROUPS)
                    // The badge stays cleared because the liveSessions observer does not re-add it
                    // while this tab is selected.
                    binding.bottomNavigation.removeBadge(R.id.bottom_nav_notification)
                }
                R.id.account -> {
                    // Returning false leaves this item unselected, so the current page and
                    // highlight stay as they were.
                    return@setOnItemSelectedListener false
                }
            }
            return@setOnItemSelectedListener true
        }
        // A null tint list lets the avatar drawable show its own colours instead of the menu tint.
        binding.bottomNavigation.itemIconTintList = null
        loadProfileImage(binding)
    }

    private fun loadProfileImage(binding: FragmentDashboardBinding) {
        lifecycleScope.launch {
            // With no current account the account item keeps its default icon and gets no click
            // handler.
            val currentAccount = accountPreferences.getCurrentAccount() ?: return@launch
            val placeholderDrawable =
                createParticipantDefaultIconRedesign(requireContext(), currentAccount.name)
            val drawable = Coil.getCircleDrawableWithPlaceHolder(
                requireContext(),
                currentAccount.imageUrl,
                placeholderDrawable
            )
            binding.bottomNavigation.menu.findItem(R.id.bottom_nav_account).apply {
                icon = drawable
                setOnMenuItemClickListener {
                    // Tapping the avatar opens the account drawer; returning true marks the click
                    // as handled.
                    AccountDrawerFragment.show(parentFragmentManager)
                    true
                }
            }
        }
    }

    private fun initNotificationView(binding: FragmentDashboardBinding) {
        // The banner text starts as the verification prompt; updateNotificationView then decides
        // visibility and may replace that content.
        setEmailVerificationContent(binding)
        binding.notificationView.setOnActionButtonClickListener {
            // Returns without sending once the fragment is detached from its activity.
            val activity = activity ?: return@setOnActionButtonClickListener
            LogUtils.log("Resend email verification clicked", DashboardFragment::class)
            AccountTaskExecutor.getInstance(activity.application).sendVerificationCode()
        }
        updateNotificationView(binding)
    }

    /**
     * Holds the countdown observer so it is registered at most once per view; onDestroyView resets
     * it.
     */
    private var resendVerificationCountDownObserver: Observer<Long>? = null

    private fun initAssessmentNewBadge(binding: FragmentDashboardBinding) {
        // The badge shows until the Assessments tab is first selected, which clears the persisted
        // flag.
        binding.badgeNew.visibility = if (SettingsPreferencesFactory.settings.shouldShowAssessmentBadge) View.VISIBLE else View.GONE
    }

    /**
     * Restores the verification prompt; used when the banner is first set up and again once the
     * resend countdown reaches zero.
     */
    private fun setEmailVerificationContent(binding: FragmentDashboardBinding) {
        val notificationView = binding.notificationView
        notificationView.setTitle(notificationView.resources.getString(R.string.warning_verify_email_title))
        notificationView.setSubTitle(notificationView.resources.getString(R.string.warning_verify_email_message))
        notificationView.setActionButton(notificationView.resources.getString(R.string.warning_verify_email_resend))
        notificationView.setStartIcon(R.drawable.ic_warning)
    }

    /**
     * Shows the error banner when a positive board limit is reached, otherwise falls back to the
     * premium banner. For example, maxBoardsCount 3 with 3 boards shows the limit banner, while
     * maxBoardsCount 0 is treated as no limit.
     */
    private fun setBoardsLimitNotification(binding: FragmentDashboardBinding) {
        val currentAccount = dashBoardViewModel.accountsPreferences.getCurrentAccount() ?: return
        // Set before the check, so later refreshes through updateNotificationState return here
        // even when the premium banner ends up shown.
        notificationType = DashBoardViewModel.SelectedCollection.BOARDS
        val boardsCount = DrawingManager.getBoardsCount(currentAccount.accountId)
        if (1 <= currentAccount.maxBoardsCount && currentAccount.maxBoardsCount <= boardsCount) {
            val notificationView = binding.notificationView
            notificationView.colorScheme =
                ColorGradations(notificationView.context).colors[EnumTypes.ERROR]!!
            notificationView.setColors()
            // The status bar is tinted to match the banner's error scheme.
            requireActivity().window.statusBarColor =
                requireContext().getColorFromAttribute(R.attr.colorErrorT10)
            notificationView.visibility = View.VISIBLE
            // The limit may be null when the account has no boards configuration; it is passed
            // straight into the title format.
            val boardsLimit = currentAccount.boardsConfiguration?.create?.limit
            notificationView.setTitle(
                notificationView.resources.getString(
                    R.string.notification_boards_limit_title,
                    boardsLimit
                )
            )
            notificationView.setSubTitle(notificationView.resources.getString(R.string.notification_boards_limit_description))
            notificationView.setActionButton(notificationView.resources.getString(R.string.upgrade))
            notificationView.setStartIcon(R.drawable.ic_information_fill)
            notificationView.setOnActionButtonClickListener {
                LogUtils.log(
                    "Trying to open upgrade dialog",
                    DashboardFragment::class
                )
                MixpanelService.logEvent("Upgrade from Boards Limit")
                navigate(
                    R.id.main_fragment_container,
                    UpgradeDialog.newInstance(SubscriptionDialog.Source.CREATE_BOARD_LIMIT)
                )
            }
            return
        }
        setPremiumNotification(binding)
    }

    /**
     * The default upsell banner, used for the groups collection and whenever a boards or
     * recordings limit has not been reached.
     */
    private fun setPremiumNotification(binding: FragmentDashboardBinding) {
        binding.notificationView.apply {
            visibility = View.VISIBLE
            colorScheme = ColorGradations(context).colors[EnumTypes.PREMIUM]!!
            setColors()
            setTitle(resources.getString(R.string.premium_warning_notification_title))
            setSubTitle(resources.getString(R.string.premium_warning_notification_description))
            setActionButton(resources.getString(R.string.premium_warning_notification_action_button))
            setStartIcon(R.drawable.ic_upgrade)

            requireActivity().window.statusBarColor =
                requireContext().getColorFromAttribute(R.attr.colorPremiumT10)
            setOnActionButtonClickListener {
                LogUtils.log(
                    "Trying to open upgrade dialog",
                    DashboardFragment::class
                )
                navigate(
                    R.id.main_fragment_container,
                    UpgradeDialog.newInstance(SubscriptionDialog.Source.SUBSCRIPTION)
                )
            }
        }
    }

    private fun setPromoCodeNotification(binding: FragmentDashboardBinding) {
        // This code is sent only as a parameter on the two analytics events; the page opened comes
        // from the redirect_promo_code_url resource.
        val promoCode = "5HTZECUC"
        binding.notificationView.apply {
            visibility = View.VISIBLE
            colorScheme = ColorGradations(context).colors[EnumTypes.PREMIUM]!!
            setColors()
            setTitle(resources.getString(R.string.premium_notification_promo_code_title))
            setSubTitle(resources.getString(R.string.premium_notification_promo_code_description))
            setActionButton(resources.getString(R.string.premium_notification_promo_code_action_button))
            setStartIcon(R.drawable.ic_upgrade)

            requireActivity().window.statusBarColor =
                requireContext().getColorFromAttribute(R.attr.colorPremiumT10)
            setOnActionButtonClickListener {
                LogUtils.log(
                    "Trying to open plans screen",
                    DashboardFragment::class
                )
                MixpanelService.logEvent("Promo Redirect To Web") {
                    addParam("promoCode", promoCode)
                }
                MixpanelService.logEvent("Dashboard Promo Notification Upgrade Clicked") {
                    addParam("promoCode", promoCode)
                }
                val url = resources.getString(R.string.redirect_promo_code_url)
                val webIntent: Intent = Uri.parse(url).let { webPage ->
                    Intent(Intent.ACTION_VIEW, webPage)
                }
                // Opens the promo URL through an ACTION_VIEW intent.
                webIntent.startActivityIfFound(requireActivity())
            }
        }
    }

    private fun setRecordingsLimitNotification(binding: FragmentDashboardBinding) {
        val currentAccount = dashBoardViewModel.accountsPreferences.getCurrentAccount() ?: return
        notificationType = DashBoardViewModel.SelectedCollection.RECORDINGS
        val recordingsCount = RecordingManager.getRecordingsCount(currentAccount.accountId)
        // Same rule as the boards banner: a positive limit that the account's recordings count has
        // reached or passed shows the error banner.
        if (1 <= currentAccount.maxRecordingsCount && currentAccount.maxRecordingsCount <= recordingsCount) {
            binding.notificationView.apply {
                colorScheme = ColorGradations(context).colors[EnumTypes.ERROR]!!
                setColors()
                requireActivity().window.statusBarColor =
                    requireContext().getColorFromAttribute(R.attr.colorErrorT10)
                visibility = View.VISIBLE

                val recordingLimit = currentAccount.recordingsConfiguration?.create?.limit
                setTitle(resources.getString(R.string.notification_recordings_limit_title, recordingLimit))
                setSubTitle(resources.getString(R.string.notification_recordings_limit_description))
                setActionButton(resources.getString(R.string.upgrade))
                setStartIcon(R.drawable.ic_information_fill)
                setOnActionButtonClickListener {
                    LogUtils.log("Trying to open upgrade dialog", DashboardFragment::class)
                    MixpanelService.logEvent("Upgrade from Recordings Limit")
                    navigate(
                        R.id.main_fragment_container,
                        UpgradeDialog.newInstance(SubscriptionDialog.Source.UPLOAD_RECORDING_LIMIT)
                    )
                }
            }
            return
        }
        setPremiumNotification(binding)
    }

    /**
     * Decides the banner in a fixed order: an unverified account gets the verification countdown;
     * otherwise a free subscription goes to updateNotificationState; a paid account or no account
     * hides the banner.
     */
    private fun updateNotificationView(binding: FragmentDashboardBinding) {
        val currentAccount = dashBoardViewModel.accountsPreferences.getCurrentAccount()
        if (currentAccount != null && !currentAccount.verified) {
            // The observer is created once per view; later calls only reapply the warning
            // status-bar colour.
            if (resendVerificationCountDownObserver == null) {
                val observer = Observer<Long> {
                    // Once the captured account reports verified, this drops every observer this
                    // view has on the countdown LiveData and shows the promo or boards banner;
                    // until then each tick updates the countdown.
                    if (currentAccount.verified) {
                        dashBoardViewModel.resendRemainingTimeLiveData.removeObservers(
                            viewLifecycleOwner
                        )
                        if (freePlans.contains(currentAccount.planId))
                            setPromoCodeNotification(binding)
                        else
                            setBoardsLimitNotification(binding)
                    } else updateResendEmailRemainingTime(binding, it)
                }
                dashBoardViewModel.resendRemainingTimeLiveData.observe(viewLifecycleOwner, observer)
                resendVerificationCountDownObserver = observer
            }
            // The warning colour marks the verification state; the banner's text comes from
            // initNotificationView or from the countdown observer.
            requireActivity().window.statusBarColor =
                requireContext().getColorFromAttribute(R.attr.colorWarningT10)
            return
        }
        // Reached for verified accounts and when there is no current account; without a free
        // subscription the banner is hidden and the status bar returns to the background colour.
        if (currentAccount != null && currentAccount.isSubscriptionFree) {
            updateNotificationState(binding)
        } else {
            binding.notificationView.apply {
                visibility = View.GONE
                requireActivity().window.statusBarColor =
                    requireContext().getColorFromAttribute(R.attr.colorBG2)
            }
        }
    }

    private fun setEmailSentContent(binding: FragmentDashboardBinding, remainingTime: Long) {
        // Minutes wrap at 60, so hours are dropped: 125000 ms gives 2 and 5, shown as "02:05", and
        // 3725000 ms also shows "02:05".
        val minutes = TimeUnit.MILLISECONDS.toMinutes(remainingTime) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(remainingTime) % 60
        val countdown = String.format("%02d:%02d", minutes, seconds)
        binding.notificationView.apply {
            setActionButton(countdown)
            setTitle(getString(R.string.warning_verify_email_sent))
            setSubTitle(getString(R.string.warning_verify_email_check_inbox))
            setStartIcon(R.drawable.ic_email_fast)
            // The resend button stays disabled while the countdown text is shown.
            disableActionButton()
        }
    }

    /**
     * Redraws the banner for the last recorded collection; free-plan accounts always get the promo
     * banner before notificationType is consulted.
     */
    private fun updateNotificationState(binding: FragmentDashboardBinding) {
        val currentAccount = accountPreferences.getCurrentAccount() ?: return
        if (freePlans.contains(currentAccount.planId)) {
            setPromoCodeNotification(binding)
            return
        }
        notificationType?.let {
            when (notificationType) {
                DashBoardViewModel.SelectedCollection.BOARDS -> setBoardsLimitNotification(binding)
                DashBoardViewModel.SelectedCollection.RECORDINGS -> setRecordingsLimitNotification(binding)
                DashBoardViewModel.SelectedCollection.GROUPS -> setPremiumNotification(binding)
                else -> {}
            }
        }
    }

    private fun updateResendEmailRemainingTime(binding: FragmentDashboardBinding, timeMs: Long) {
        // Any remaining time above zero shows the countdown; zero or less restores the resend
        // prompt.
        if (timeMs > 0) {
            setEmailSentContent(binding, timeMs)
        } else {
            setEmailVerificationContent(binding)
        }
        requireActivity().window.statusBarColor =
            requireContext().getColorFromAttribute(R.attr.colorWarningT10)
    }

    private fun observeData() {
        // The badge count is the number of live sessions, e.g. 3 sessions while on the dashboard
        // show 3; an empty list, or the notification tab being selected, removes it.
        dashBoardViewModel.liveSessionsLiveData?.observe(viewLifecycleOwner) {
            val isNotificationTabOpen =
                binding?.bottomNavigation?.selectedItemId == R.id.bottom_nav_notification
            if (it.isNotEmpty() && !isNotificationTabOpen)
                binding?.bottomNavigation?.setAndShowBadge(
                    R.id.bottom_nav_notification,
                    it.size
                )
            else binding?.bottomNavigation?.removeBadge(R.id.bottom_nav_notification)
        }
        // Only verified accounts on a free subscription change the banner here; a null collection
        // or missing account leaves it untouched.
        dashBoardViewModel.selectedCollection.observe(viewLifecycleOwner) {
            accountPreferences.getCurrentAccount()?.let { account ->
                it?.let { selectedCollection ->
                    if (account.verified && account.isSubscriptionFree) {
                        if (freePlans.contains(account.planId))
                            binding?.let { binding -> setPromoCodeNotification(binding) }
                        else {
                            when (selectedCollection) {
                                DashBoardViewModel.SelectedCollection.BOARDS -> binding?.let { binding -> setBoardsLimitNotification(binding) }
                                DashBoardViewModel.SelectedCollection.RECORDINGS -> binding?.let { binding -> setRecordingsLimitNotification(binding) }
                                DashBoardViewModel.SelectedCollection.GROUPS -> binding?.let { binding -> setPremiumNotification(binding) }
                                else -> {}
                            }
                        }

                    }
                }
            }
        }

        activityViewModel.productTourState.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.CREATED) {
            if (it == MainActivityViewModel.ProductTourStates.MANUAL) {
                // Setting selectedItemId goes through the item selection listener, so the pager
                // moves to the dashboard page as well.
                binding?.bottomNavigation?.selectedItemId = R.id.bottom_nav_dashboard
            }
        }
        // mainTabMenu carries a menu item id; assigning it triggers the same selection handling as
        // a user tap.
        activityViewModel.mainTabMenu.observe(viewLifecycleOwner) {
            binding?.bottomNavigation?.selectedItemId = it
        }
    }
}
