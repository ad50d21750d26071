/*
 * Shows a bottom drawer for creating a board, offering portrait, landscape or PDF-based boards
 * plus an upgrade entry, and a header that shows how many boards the account has against its
 * limit. Each create path first checks the current account's board configuration from account
 * preferences, and sends the user to the upgrade dialog when a limit is reached or the feature is
 * off. PDF creation launches an external picker; its result opens a PDF viewer dialog with the
 * chosen file and the target group, read back from the activity-scoped view model. A billing
 * observer registered in onCreate redraws the limit header when certain billing tasks succeed.
 * Every view access goes through the nullable binding, so calls made after onDestroyView do
 * nothing.
 */
package com.zalrorex.liveboard.widget.redesign.drawer

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DrawerCreateNewBoardBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.BillingTaskExecutor
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.extensions.setText
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.launchActivity
import com.zalrorex.liveboard.util.makePickLocalPdfIntent
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.image.getApplication
import com.zalrorex.liveboard.viewmodel.MainActivityViewModel

class CreateBoardDrawerFragment : BaseDrawer() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment does not keep views past
     * the view's lifetime; every helper uses binding?.apply and becomes a no-op while it is null.
     */
    private var binding: DrawerCreateNewBoardBinding? = null
    private val accountPreferences: AccountPreferences = AccountPreferencesFactory.accountsPreferences
    private val settings: Settings = SettingsPreferencesFactory.settings
    private val viewModel: MainActivityViewModel by activityViewModels()
    /**
     * Read from the fragment arguments in onCreate; may be null, and is passed unchanged into new
     * boards and PDF imports.
     */
    private var groupId: String? = null
    /**
     * Written to the saved state and read back in onCreate, so it survives recreation of the
     * fragment.
     */
    private var selectedOption: Int = 1

    companion object {
        private const val ARG_GROUP_ID = "arg.group_id"

        /**
         * Puts the group id (null allowed) into the arguments before showing, since onCreate reads
         * it with requireArguments, and uses the class name as the fragment tag.
         */
        fun show(groupId: String?, fragmentManager: FragmentManager) {
            val fragment = CreateBoardDrawerFragment()
            val args = Bundle()
            args.putString(ARG_GROUP_ID, groupId)
            fragment.arguments = args
            fragment.show(fragmentManager, CreateBoardDrawerFragment::class.simpleName)
        }

        private const val STATE_SELECTED_OPTION = "state.selected_option"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null)
            selectedOption = savedInstanceState.getInt(STATE_SELECTED_OPTION)

        val application = getApplication() as LiveBoardApplication
        // Registers with this fragment as lifecycle owner, so billing updates reach billingTaskObs
        // only while the fragment's lifecycle is active.
        BillingTaskExecutor.getInstance(application).addObserver(this, billingTaskObs)

        groupId = requireArguments().getString(ARG_GROUP_ID)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = DrawerCreateNewBoardBinding.inflate(inflater, container, false)
        this.binding = binding

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        initClickListeners()
    }

    override fun onResume() {
        super.onResume()

        view?.requestLayout()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(STATE_SELECTED_OPTION, selectedOption)
    }

    private fun initClickListeners() = binding?.apply {
        headerPremiumContainer.upgrade.setOnClickListener {
            navigateToUpgradeDialog(SubscriptionDialog.Source.SUBSCRIPTION)
            dismiss()
        }

        // typePortrait is nullable in the binding, so no portrait listener is set when that view
        // is absent from the inflated layout.
        typePortrait?.setOnClickListener {
            createBoardWithOptions(landscape = false)
            dismiss()
        }

        typeLandscape.setOnClickListener {
            createBoardWithOptions(landscape = true)
            dismiss()
        }

        typePdf.setOnClickListener {
            LogUtils.log("Create Pdf Board button clicked", CreateBoardDrawerFragment::class)
            AnalyticsUtils.logEvent("boards_create_pdf_board_dialog_open")
            MixpanelService.logEvent("Create Board From PDF Click")
            // If the account may not import a PDF, the upgrade dialog replaces the picker and the
            // drawer closes at once.
            if (!canImportPdf()) {
                navigateToUpgradeDialog(SubscriptionDialog.Source.CREATE_PDF_BOARD)
                dismiss()
                return@setOnClickListener
            }

            // Stored in the activity-scoped view model because the picker result handler reads the
            // group from there, not from this field.
            viewModel.groupId = groupId
            val intent = makePickLocalPdfIntent()
            // launchActivity returns false when it cannot start the picker, in which case a
            // snackbar says no PDF app was found.
            if (!pdfImportLauncher.launchActivity(intent))
                showSnackbar(R.string.warning_pdf_app_not_found)
        }
    }

    /**
     * Needs both the PDF-specific create config and the general board limit to allow creation;
     * with no account or no PDF config the answer is false.
     */
    private fun canImportPdf(): Boolean {
        val boardsConfig = accountPreferences.getCurrentAccount()?.boardsConfiguration
        val pdfCreateConfig = boardsConfig?.createPDF
        val config = pdfCreateConfig?.create ?: return false
        // A limit of -1 means no cap, so only isEnabled decides; otherwise with limit 3 a count of
        // 2 passes and a count of 3 fails.
        val pdfLimitNotReached: Boolean = if (config.limit == -1) {
            config.isEnabled
        } else {
            config.isEnabled && config.count < config.limit
        }

        return pdfLimitNotReached && canCreateBoard()
    }

    /**
     * Same limit rule as the PDF check, applied to the general create config; a missing account or
     * config blocks creation.
     */
    private fun canCreateBoard(): Boolean {
        val account = accountPreferences.getCurrentAccount()
        val config = account?.boardsConfiguration?.create ?: return false
        return if (config.limit == -1) {
            config.isEnabled
        } else {
            config.isEnabled && config.count < config.limit
        }
    }

    private fun initViews() = binding?.apply {
        updateWarning()
    }

    @SuppressLint("SetTextI18n")
    private fun updateWarning(): DrawerCreateNewBoardBinding? = binding?.apply {
        // With no current account the header is left as laid out.
        val account = accountPreferences.getCurrentAccount() ?: return this
        val warningConfig = account.boardsConfiguration?.warning
        // An explicit warning config saying not to show on create hides the header; a missing
        // warning config falls through to the limit check.
        if (warningConfig != null && !warningConfig.shouldShowOnCreate) {
            hideLimitWarning()
            return this
        }

        val config = account.boardsConfiguration?.create
        // Falls back to the account's maxBoardsCount when there is no create config; -1 from
        // either source hides the header.
        val limit = config?.limit ?: account.maxBoardsCount
        if (limit == -1) {
            hideLimitWarning()
            return this
        }

        val currentBoardsCount = DrawingManager.getBoardsCount(account.accountId)
        // The board count comes from DrawingManager for this account, not from the count in the
        // create config.
        headerPremiumContainer.boardLimit.setText(R.string.fraction, currentBoardsCount, limit)
        // For example, 5 boards against a limit of 5 colours both texts with the error colour and
        // shows the limit-reached title, while 4 of 5 keeps the colours and shows the max-boards
        // warning.
        if (currentBoardsCount >= limit) {
            context?.let {
                val textColor = getColorFromAttribute(it, R.attr.colorError100)
                headerPremiumContainer.boardLimit.setTextColor(textColor)
                headerPremiumContainer.boardLimitMsg.setTextColor(textColor)
            }

            headerPremiumContainer.boardLimitMsg.setText(R.string.notification_boards_limit_title, limit)
        } else {
            headerPremiumContainer.boardLimitMsg.setText(R.string.create_board_dialog_warning_max_boards_limit, limit)
        }

    }

    private fun hideLimitWarning() = binding?.apply {
        headerPremiumContainer.root.visibility = View.GONE
    }

    private fun createBoardWithOptions(landscape: Boolean) {
        // Returns silently when the fragment is detached; the caller still dismisses the drawer.
        val context = this.context ?: return

        if (!canCreateBoard()) {
            navigateToUpgradeDialog(SubscriptionDialog.Source.CREATE_BOARD_LIMIT)
            return
        }

        val options = CreateBoardOptions(landscape, groupId)
        // The session is created through the application-wide executor, and the open type for
        // analytics follows the landscape flag.
        SessionTaskExecutor.getInstance(context.applicationContext as Application).createSession(
            options,
            if (options.landscape) BoardOpenType.CreateBoardType.Landscape else BoardOpenType.CreateBoardType.Portrait
        )
    }

    private fun navigateToUpgradeDialog(source: SubscriptionDialog.Source) {
        navigate(R.id.main_fragment_container, UpgradeDialog.newInstance(source))
    }

    /**
     * Registered as a property initializer so registration happens while the fragment is being
     * constructed, as the AndroidX result API requires registration before the fragment is
     * started.
     */
    private val pdfImportLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult

        // A cancelled pick or a result without a URI leaves the drawer open and does nothing.
        val pdfUri = result.data?.data ?: return@registerForActivityResult
        val account = accountPreferences.getCurrentAccount()
        // Accounts without unlimited PDF import trigger an account data sync, but only while a
        // current account id is set.
        if (account?.canImportPDFUnlimited != true && settings.currentAccountId != null) {
            AccountTaskExecutor.getInstance(requireActivity().application!!).syncAccountData()
        }

        // Without a current account the viewer is limited to 50 pages.
        val maxSessionPages = account?.maxSessionPages ?: 50
        val pdfBoardConfigs = PdfConverterService.ImportPdfConfigs(
            pdfUri = pdfUri,
            groupId = viewModel.groupId
        )

        (activity as? MainActivity)?.supportFragmentManager?.let {
            PDFViewerDialog.newInstance(pdfBoardConfigs, maxSessionPages).show(
                it,
                PDFViewerDialog::class.simpleName
            )
        }

        dismiss()
    }

    private val billingTaskObs = Observer<BillingTaskExecutor.Task> {
        // The header is refreshed only when the task value is 2 or 3 and the result value is 1;
        // every other billing update is ignored.
        val shouldRefreshUi = it.task == 2 || it.task == 3

        if (shouldRefreshUi && it.result == 1) {
            updateWarning()
        }
    }
}
