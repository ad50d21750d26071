/*
 * Runs the dialog where a board owner invites people to a live session and manages who has joined.
 * In onCreate it resolves the board and registers observers on the session, account and sync task
 * executors, whose results refresh the board data, the public link and toasts. Invitations are
 * built up in inviteData as email and contact chips and sent in one batch through SyncTaskExecutor
 * once the participant limit has been checked. The participant list is rebuilt from three LiveData
 * streams on the shared BoardViewModel, and each rebuild also updates the counts that the limit
 * warning and the invite check read.
 */
package com.zalrorex.liveboard.pages

import android.animation.ObjectAnimator
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import androidx.core.view.doOnNextLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.google.android.material.chip.Chip
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ContactsAutocompleteAdapter
import com.zalrorex.liveboard.adapter.ParticipantsAdapter
import com.zalrorex.liveboard.data.InvitationData
import com.zalrorex.liveboard.databinding.DialogInviteBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.AccountUIConfigs
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.VisibilityState
import com.zalrorex.liveboard.domain.data.ParticipantsData
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.ParticipantManager
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.copyToClipboard
import com.zalrorex.liveboard.pages.extensions.isTablet
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.pages.extensions.setText
import com.zalrorex.liveboard.pages.viewModels.InviteDialogViewModel
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.util.BalloonUtil
import com.zalrorex.liveboard.util.BalloonUtil.onPrimaryActionClick
import com.zalrorex.liveboard.util.BalloonUtil.onSecondaryActionClick
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setViewBackground
import com.zalrorex.liveboard.util.showKeyboard
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.startActivityIfFound
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.widget.redesign.drawer.DrawingPermissionDrawerFragment
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.showAlignBottom

class InviteDialog : DialogFragment() {

    /**
     * Shared with the hosting activity, so board, participants and product-tour step come from the
     * screen that opened the dialog.
     */
    private val boardViewModel by activityViewModels<BoardViewModel>()
    private val viewModel: InviteDialogViewModel by viewModels()

    /**
     * Built lazily on first use because requireContext() is only valid once the fragment is
     * attached.
     */
    private val balloon: Balloon by lazy {
        BalloonUtil.getBalloon(requireContext(), BalloonUtil.StepType.INVITE)
    }

    /**
     * Assigned in onCreateView; methods that run from callbacks reach it through safe calls.
     */
    private var binding: DialogInviteBinding? = null
    private lateinit var participantManager: ParticipantManager
    private var autocompleteAdapter: ContactsAutocompleteAdapter? = null

    /**
     * Pending selection not yet sent; it lives on the fragment rather than the view, so
     * initParticipantsList rebuilds its chips whenever the view is recreated.
     */
    private val inviteData = InvitationData()

    private var sessionTaskExecutor: SessionTaskExecutor? = null
    private var accountTaskExecutor: AccountTaskExecutor? = null
    private var participantsAdapter: ParticipantsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // Reading board throws if the shared view model was never given one; the activity is
            // then finished and the rest of setup is skipped.
            viewModel.sessionId = boardViewModel.board.serverId
        } catch (e: UninitializedPropertyAccessException) {
            // the shared board view model has no board
            requireActivity().finish()
            return
        }

        // requireArguments() throws without a bundle, so the dialog has to be created through
        // newInstance.
        val boardId = requireArguments().getLong(ARG_BOARD_ID)

        val appContext = requireContext().applicationContext as LiveBoardApplication

        // Assigned before resetBoardData runs because that method dereferences sessionTaskExecutor
        // with !!.
        sessionTaskExecutor = SessionTaskExecutor.getInstance(appContext).apply {
            addObserver(this@InviteDialog, sessionTaskObs)
        }
        resetBoardData(boardId)

        accountTaskExecutor = AccountTaskExecutor.getInstance(appContext).apply {
            addObserver(this@InviteDialog, accountTaskObs, 16)
        }

        SyncTaskExecutor.getInstance(appContext).addObserver(this, syncTaskObs, 1)

        // Both executors are non-null at this point because they were just assigned above.
        viewModel.sessionTaskExecutor = sessionTaskExecutor!!
        viewModel.accountTaskExecutor = accountTaskExecutor!!

        participantManager = ParticipantManager(requireContext())

        // Tied to this fragment's lifecycle, so back presses close only the dialog while it
        // exists.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            navigateUp(this@InviteDialog.parentFragmentManager)
        }
    }

    /**
     * Task 20 only reports its outcome as a toast; task 21 drives the activity's progress
     * indicator, which does nothing if the activity is not a ProgressHandler.
     */
    private val syncTaskObs = Observer<SyncTaskExecutor.Task> { t ->
        when (t.task) {
            20 -> {
                when (t.result) {
                    1 -> {
                        showToast(R.string.message_invite_request_sent)
                    }
                    2 -> {
                        if(t.errorMsgRes != null)
                            showToast(t.errorMsgRes!!)
                    }
                }
            }
            21 -> {
                when (t.result) {
                    // Result 0 marks the start of the work; results 1 and 2 both end it, and 2
                    // adds an error toast when one is given.
                    0 -> {
                        (activity as? ProgressHandler)?.showProgress()
                    }
                    1 -> {
                        (activity as? ProgressHandler)?.dismissProgress()
                    }
                    2 -> {
                        (activity as? ProgressHandler)?.dismissProgress()
                        if(t.errorMsgRes != null)
                            showToast(t.errorMsgRes!!)
                    }
                }
            }
        }
    }

    /**
     * Results for any board other than the one currently shown are dropped, so one shared executor
     * can serve several screens.
     */
    private val sessionTaskObs = Observer<SessionTaskExecutor.Task> { t ->
        if (t.boardId != viewModel.boardId) {
            return@Observer
        }

        when (t.task) {
            1 -> {
                when (t.result) {
                    1 -> {
                        // Tasks 1 and 4 both re-read the board on success, which refreshes
                        // ownership, view-only state and the session code.
                        resetBoardData(viewModel.boardId)
                    }
                }
            }
            7 -> {
                when (t.result) {
                    1 -> {
                        // The link is shown only if the session manager reports a public link;
                        // otherwise the row is hidden even on success.
                        if (viewModel.sessionTaskExecutor.sessionManager.isPublicLinkCreated()) {
                            binding?.showInviteLink(t.data as String?)
                        } else {
                            binding?.hideInviteLink()
                        }
                    }
                    2 -> {
                        if (t.errorMsgRes != null) {
                            showToast(t.errorMsgRes!!)
                        }
                    }
                }
            }
            4 -> {
                when (t.result) {
                    1 -> {
                        resetBoardData(t.boardId)
                    }
                }
            }
        }
    }

    /**
     * Only the failure result of task 12 is acted on, and only when it carries a message resource.
     */
    private val accountTaskObs = Observer<AccountTaskExecutor.Task> { t ->
        when (t.task) {
            12 -> {
                when (t.result) {
                    2 -> {
                        if (t.errorMsgRes != null) {
                            showToast(t.errorMsgRes!!)
                        }
                    }
                }
            }
        }
    }

    private fun DialogInviteBinding.hideInviteLink() {
        // The text is cleared as well as hidden so a later copy cannot pick up an old link.
        inviteLink.setText("")
        inviteLink.visibility = View.GONE
        inviteLinkInfo.visibility = View.GONE
        inviteLinkCopyButton.visibility = View.GONE
    }

    private fun DialogInviteBinding.initViews() {
        sessionCodeButton.text = viewModel.sessionCode
        // The link row appears or disappears when the session task executor reports the result of
        // this request.
        viewModel.createPublicLink()

        // On tablets the list title and the menu button are hidden.
        if (requireActivity().isTablet()) {
            recyclerViewTitle.visibility = View.GONE
            menuButton.visibility = View.GONE
        }

        updateInviteLimitWarning(this)

        initBalloonView()
    }

    private fun DialogInviteBinding.showInviteLink(url: String?) {
        inviteLink.setText(url ?: "")
        inviteLink.visibility = View.VISIBLE
        inviteLinkInfo.visibility = View.VISIBLE
        inviteLinkCopyButton.visibility = View.VISIBLE
    }

    /**
     * Returns early for accounts without a limit, leaving the warning at whatever state the layout
     * gives it. One seat is kept for the tutor: with maxSessionParticipants 5 the limit shown is 4
     * students, and with 2 invites plus 3 participants the count is 2 + 3 - 1 = 4, which is not
     * below 4, so the warning becomes visible.
     */
    private fun updateInviteLimitWarning(binding: DialogInviteBinding) {
        val maxParticipants = viewModel.account.maxSessionParticipants

        if (maxParticipants == UNLIMITED_PARTICIPANTS) {
            return
        }

        val maxStudents = maxParticipants - TUTORS_COUNT

        binding.inviteLimitWarning.setText(
            R.string.invite_dialog_student_limit_warning,
            maxStudents
        )

        val currentStudentsCount = viewModel.invitesCount + viewModel.participants.size - TUTORS_COUNT
        binding.inviteLimitWarning.visibility = if (currentStudentsCount < maxStudents) View.GONE else View.VISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val bgLevel = R.attr.colorBG2

        binding = DialogInviteBinding.inflate(inflater, container, false)

        // requestFeature has to be called before the dialog's content is set, which is why the
        // window is set up while the view is being inflated.
        dialog?.window?.run {
            // The window background is made transparent so only the rounded, stroked background on
            // the root view shows.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            requestFeature(Window.FEATURE_NO_TITLE)

            binding?.root?.apply {
                // set stroke
                setViewBackground(bgLevel, R.attr.colorBG5, R.dimen.thin_stroke_width)

                // set bg
                setBackgroundByAttr(bgLevel, R.dimen.DIALOG_corner_radius)
            }
        }

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // LiveData from initObservers is delivered only once the view lifecycle is started, after
        // all these calls have run, so the participants adapter created in initParticipantsList
        // already exists when the first reload happens.
        binding?.run {
            initObservers(this)
            initListeners(this)
            initViews()
            initParticipantsList(this)
            initInviteMethods(this)
        }
    }

    override fun onStart() {
        super.onStart()

        val context = context ?: return
        dialog?.window?.run {
            // The width is fixed to a dimension resource and the height follows the content; this
            // runs on each start because the window layout is applied here rather than at
            // inflation.
            setLayout(context.getDimenValue(R.dimen.DIALOG_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun initObservers(binding: DialogInviteBinding) {
        with(boardViewModel) {
            // Each stream stores its latest list on the view model and triggers a full rebuild, so
            // the list always reflects all three sources together.
            participantsLiveData.observe(viewLifecycleOwner) {
                viewModel.participants = it
                reloadParticipantsList()
            }

            invitedParticipantsLiveData.observe(viewLifecycleOwner) {
                viewModel.invitedParticipants = it
                reloadParticipantsList()
            }

            invitedEmailsLiveData.observe(viewLifecycleOwner) {
                viewModel.invitedEmails = it
                reloadParticipantsList()
            }
        }

        inviteData.run {
            // Every change to the enabled flag is mirrored onto the invite button.
            viewModel.isInviteButtonEnabled.collect(viewLifecycleOwner) {
                updateInviteButtonEnabledState(binding)
            }
        }
    }

    private fun initListeners(binding: DialogInviteBinding) {
        binding.root.setOnClickListener {
            hideKeyboard()
        }

        binding.closeButton.setOnClickListener {
            viewModel.logParticipantsClose()
            hideKeyboard()
            navigateUp(parentFragmentManager)
        }

        // The link field is read-only and truncated at the end, so it only shows and copies the
        // URL.
        binding.inviteLink.run {
            setInputEnabled(false)
            setInputEllipsize(TextUtils.TruncateAt.END)
        }

        binding.inviteLinkCopyButton.setOnClickListener {
            viewModel.logCopyPublicLinkButtonClick()

            val copyLabel = getString(R.string.invite_dialog_session_code)
            copyToClipboard(copyLabel, binding.inviteLink.getText())
            showToast(
                getString(R.string.invite_dialog_invite_link_copied)
            )
        }

        binding.sessionCodeButton.setOnClickListener {
            viewModel.logCopyCodeButtonClick()

            val copyLabel = getString(R.string.invite_dialog_session_code)
            copyToClipboard(copyLabel, viewModel.sessionCode ?: "")
            showToast(R.string.invite_dialog_session_code_copied)
        }

        binding.sessionCodeShareButton.setOnClickListener {
            val activity = activity ?: return@setOnClickListener

            viewModel.logShareButtonClick()

            // The share text is built from the board's server id; if the board cannot be found the
            // error is logged and nothing is shared.
            val drawing = DrawingManager.getBoard(viewModel.boardId)

            if (drawing == null) {
                LogUtils.logException(IllegalArgumentException("Drawing not found id = ${viewModel.boardId}"))
                return@setOnClickListener
            }

            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/*"

            sharingIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                getString(R.string.invite_dialog_session_code_share_title)
            )

            sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                getString(
                    R.string.invite_dialog_session_code_share_description,
                    getString(R.string.app_domain) + "/session/" + drawing.serverId
                )
            )

            // When no app can take the send intent, a snackbar replaces the chooser.
            val startActivity = sharingIntent.startActivityIfFound(activity)

            if (!startActivity) {
                showSnackbar(R.string.warning_send_message_app_not_found)
            }
        }

        // Reacts to the IME Done action or to Enter being released. Input is trimmed and checked
        // against the email pattern; a valid address becomes a chip and clears the field, an
        // invalid one sets an error, and empty input is consumed without effect.
        binding.inviteInput.setOnEditorActionListener { textView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                event != null &&
                event.action == KeyEvent.ACTION_UP &&
                event.keyCode == KeyEvent.KEYCODE_ENTER
            ) {
                val str = binding.inviteInput.text.toString().trim()
                if (str.isNotEmpty()) {
                    if (!Patterns.EMAIL_ADDRESS.toRegex().matches(str)) {
                        binding.inviteInput.error = getString(R.string.error_incorrect_email_address)
                    } else {
                        addInvitationByEmail(str)
                        binding.inviteInput.setText("")
                    }
                }

                true
            } else {
                false
            }
        }

        // Works together with skipDeletion from the text watcher. The key that empties the field
        // changes the text first, so afterTextChanged sets the flag and this key-up only resets
        // it; the next such key-up on the empty field closes the chip just before the group's
        // final child. For example, with chips a and b and text "x", the first press removes "x"
        // and the second removes chip b.
        binding.inviteInput.setOnKeyListener { p0, keyCode, keyEvent ->
            if (view == null) {
                return@setOnKeyListener false
            }
            // Only key-up events are handled; key-down events pass through to the field.
            if (keyEvent.action != 1) {
                return@setOnKeyListener false
            }
            if (keyCode == 67) {
                if (binding.inviteInput.selectionEnd == binding.inviteInput.selectionStart &&
                    binding.inviteInput.selectionEnd == 0 &&
                    !viewModel.skipDeletion &&
                    binding.inviteChipGroup.childCount > 1
                ) {
                    val chip = binding.inviteChipGroup.getChildAt(binding.inviteChipGroup.childCount - 2) as Chip
                    chip.performCloseIconClick()
                }
                viewModel.skipDeletion = false
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        binding.inviteInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    if (editable.isEmpty()) {
                        viewModel.skipDeletion = true
                        if (inviteData.isEmpty()) {
                            viewModel.isInviteButtonEnabled.value = false
                        }
                    } else {
                        val lastCharacter = editable[editable.length - 1]
                        if (lastCharacter == ' ') {
                            val str = editable.toString().trim()
                            if (str.isNotEmpty()) {
                                if (Patterns.EMAIL_ADDRESS.matcher(str).matches()) {
                                    addInvitationByEmail(str)
                                    // Clearing the field calls this watcher again with empty text,
                                    // which sets skipDeletion; on return the outer call still sets
                                    // the button enabled.
                                    binding.inviteInput.setText("") //reset editable
                                }
                            }
                        }
                        viewModel.isInviteButtonEnabled.value = true
                    }
                }
            }
        })

        binding.inviteInput.setOnItemClickListener { _, _, p2, _ ->
            autocompleteAdapter?.apply {
                // The chosen contact becomes a chip and is added to the adapter's ignore list, so
                // it is no longer suggested.
                addInvitationByContact(getItem(p2))
                binding.inviteInput.setText("")
            }
        }

        binding.inviteButton.setOnClickListener {

            LogUtils.log("Invite clicked", InviteDialog::class)

            // Text still in the field is validated and added before sending; an invalid address
            // stops the whole invite.
            val str = binding.inviteInput.text
            if (str.isNotEmpty()) {
                if (!Patterns.EMAIL_ADDRESS.toRegex().matches(str)) {
                    binding.inviteInput.error = getString(R.string.error_incorrect_email_address)
                    return@setOnClickListener
                }
                addInvitationByEmail(str.toString())
            }

            // The current account is marked as having invited even if the limit check below stops
            // the send.
            AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.hasInvited = true

            val limit = viewModel.account.maxSessionParticipants
            val selectedParticipantsCount = inviteData.emails.size + inviteData.contacts.size
            // Seats left are the limit minus pending invites and joined participants. With a limit
            // of 5, 2 invites and 2 participants one seat is left, so selecting 2 people opens the
            // upgrade dialog instead. A limit of -1 or 0 skips this check.
            val availableToJoinCount = limit - viewModel.invitesCount - viewModel.participantsCount

            if (limit > 0 && selectedParticipantsCount > availableToJoinCount) {
                binding.inviteInput.setText("")
                hideKeyboard()

                navigateToUpgradeDialog(SubscriptionDialog.Source.INVITE_PARTICIPANTS)
                return@setOnClickListener
            }

            val appContext = binding.root.context.applicationContext as Application
            // Contacts and emails are sent together as one ParticipantsData batch; the result
            // arrives through syncTaskObs.
            SyncTaskExecutor.getInstance(appContext).inviteToSession(viewModel.boardId, inviteData.toParticipantsData())

            viewModel.logInviteUser(inviteData)

            // After sending, the selection, the autocomplete ignores, the field and every chip are
            // reset; the group's final child is kept.
            inviteData.clear()
            autocompleteAdapter?.removeAllIgnores()

            binding.inviteInput.apply {
                setText("")
            }

            hideKeyboard()

            with(binding.inviteChipGroup) {
                removeViewsInLayout(0, childCount - 1)
            }

            viewModel.isInviteButtonEnabled.value = false
        }

        binding.inviteChipGroup.setOnClickListener {
            binding.inviteInput.showKeyboard(dialog?.window)
        }

        binding.menuButton.setOnClickListener {
            showMenu()
        }

        binding.dropDown.setOnClickListener {

            LogUtils.log(binding, "dropDown")

            val str = binding.inviteInput.text.toString()
            // Lists contacts not already in the group and filters them by the typed text, then
            // drops any already selected as chips.
            val groupContactManager = GroupContactManager(requireContext())
            val contacts = groupContactManager.getContactsNotInGroup("", str)
            val filteredNotUsed = arrayListOf<ContactEntity>()

            contacts.forEach {
                if (it !in inviteData.contacts) {
                    filteredNotUsed.add(it)
                }
            }

            autocompleteAdapter?.contacts = filteredNotUsed
            binding.inviteInput.showDropDown()

            // The drop-down arrow turns to 180 degrees while the list is open, and the dismiss
            // listener turns it back to 0.
            animationDropDown(TO_DOWN)
        }

        binding.inviteInput.setOnDismissListener {
            animationDropDown(TO_UP)
        }
    }

    private fun addInvitationByContact(contact: ContactEntity) {
        inviteData.contacts.add(contact)

        addContactChip(contact)
    }

    private fun addInvitationByEmail(email: String) {
        inviteData.emails.add(email)

        addEmailChip(email)
    }

    /**
     * The contact is ignored by the autocomplete while its chip exists, and closing the chip
     * removes both the selection and the ignore.
     */
    private fun addContactChip(contact: ContactEntity) {
        binding?.let {
            addChip(it, contact.name ?: "") {
                inviteData.contacts.remove(contact)
                autocompleteAdapter?.removeIgnoreContact(contact.id)
            }
        }
        autocompleteAdapter?.addIgnoreContact(contact.id)
    }

    private fun addEmailChip(email: String) {
        binding?.let {
            addChip(it, email) {
                inviteData.emails.remove(email)
            }
        }
    }

    /**
     * Chips go in just before the group's final child, so that child always stays last. Closing a
     * chip removes it, runs onRemove, and disables the invite button once nothing is selected and
     * the field is empty.
     */
    private fun addChip(binding: DialogInviteBinding, text: String, onRemove: () -> Unit) {
        val context = context ?: return

        val chip = Chip(context).apply {
            isCloseIconVisible = true
            isClickable = true
            isCheckable = false
            setText(text)

            setOnCloseIconClickListener { view ->
                binding.inviteChipGroup.removeView(view)
                onRemove()

                if (inviteData.isEmpty() && binding.inviteInput.text.isEmpty()) {
                    viewModel.isInviteButtonEnabled.value = false
                }
            }
        }

        binding.inviteChipGroup.addView(chip, binding.inviteChipGroup.childCount - 1)
    }

    /**
     * The balloon is considered only while the view is at least started and the tour step is the
     * invite step.
     */
    private fun DialogInviteBinding.initBalloonView() {
        boardViewModel.currentStep.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { step ->
            if (step == BoardViewModel.StepType.INVITE) {
                updateBalloonVisibility()
            }
        }
    }

    private fun DialogInviteBinding.updateBalloonVisibility() {
        // Only owners who have not finished the product tour see the balloon.
        if (viewModel.account.isPassedProductTour || !boardViewModel.isOwner()) {
            return
        }

        // On tablets the balloon hangs from the dialog root instead of the dedicated anchor view.
        val anchor = if (requireActivity().isTablet()) root else anchorForBalloon

        // show the balloon once the anchor has been laid out
        anchorForBalloon.doOnNextLayout {
            // After the anchor's next layout, a further 100 ms delay passes before the balloon is
            // shown. The primary action marks the step as passed, the secondary action updates the
            // trial-suggestion condition, and both close the dialog.
            Handler(Looper.myLooper()!!).postDelayed({
                anchor.showAlignBottom(balloon)
                balloon.onPrimaryActionClick(BalloonUtil.StepType.INVITE) {
                    boardViewModel.makeCurrentStepPassed()
                    navigateUp(parentFragmentManager)
                }
                balloon.onSecondaryActionClick(BalloonUtil.StepType.INVITE) {
                    boardViewModel.updateConditionToShowTrialSuggestion()
                    navigateUp(parentFragmentManager)
                }
            }, 100)
        }
    }

    fun animationDropDown(degree: Float) : DialogInviteBinding{
        val ll = binding!!.dropDown
        // Animates from the current rotation, so a reversal partway through continues smoothly.
        val animationDrop = ObjectAnimator.ofFloat(ll, "rotation", ll.rotation, degree)
        animationDrop.duration = resources.getInteger(com.google.android.material.R.integer.material_motion_duration_medium_2).toLong()
        animationDrop.start()
        return binding!!
    }

    private fun initParticipantsList(binding: DialogInviteBinding) {
        // Rebuilds the chips for selections kept in inviteData, which matters when the view is
        // created again.
        for (contact in inviteData.contacts) {
            addContactChip(contact)
        }

        for (email in inviteData.emails) {
            addEmailChip(email)
        }

        val context = binding.root.context
        participantsAdapter = ParticipantsAdapter(context, participantsAdapterListener).apply {
            // Participants can be removed only by the owner of a board that is not view-only.
            removeParticipantEnabled = !viewModel.viewOnly && viewModel.isOwner
        }
        updateAccessDrawingFeatureUIState()

        binding.participantsRecyclerView.adapter = participantsAdapter
    }

    private val participantsAdapterListener = object : ParticipantsAdapter.Listener {
        // The toggle is always logged. The change is sent only if the account may control drawing
        // access; otherwise upgradable accounts see the upgrade dialog and all others get no
        // further action.
        override fun onSetParticipantDrawingEnabled(participantId: String, enabled: Boolean) {
            val activity = this@InviteDialog.activity ?: return

            if (enabled) {
                MixpanelBoardTrack.logEnableDrawingPermission("invite")
            } else {
                MixpanelBoardTrack.logDisableDrawingPermission("invite")
            }

            if (viewModel.account.canChangeDrawingAccess) {
                SessionTaskExecutor.getInstance(activity.application).enableParticipantDrawing(participantId, enabled)
            } else if (viewModel.account.isSubscriptionUpgradable) {
                navigateToUpgradeDialog(SubscriptionDialog.Source.CONTROL_DRAWING_ACCESS)
            }
        }

        override fun onRemoveParticipantById(participantId: String) {
            val context = context ?: return

            MixpanelBoardTrack.logRemoveJoinedUser("invite")

            val application = context.applicationContext as Application
            // Joined participants are removed by id, and pending invitations below are removed by
            // email, both through one ParticipantsData.
            SyncTaskExecutor.getInstance(application).removeFromSession(
                    viewModel.boardId,
                    ParticipantsData(listOf(participantId)))
        }

        override fun onRemoveParticipantByEmail(email: String) {
            val context = context ?: return

            MixpanelBoardTrack.logRemoveInvitedUser("invite")

            val application = context.applicationContext as Application
            SyncTaskExecutor.getInstance(application).removeFromSession(
                    viewModel.boardId,
                    ParticipantsData(emails = listOf(email)))
        }
    }

    private fun initInviteMethods(binding: DialogInviteBinding) {
        // The button starts enabled when chips were restored or the field still holds text.
        viewModel.isInviteButtonEnabled.value = !inviteData.isEmpty() || binding.inviteInput.text.isNotEmpty()

        val board = DrawingManager.getBoard(viewModel.boardId)

        // Without a board the autocomplete adapter stays null, and the ?. calls that use it
        // elsewhere then do nothing.
        if (board == null) {
            LogUtils.logException(IllegalArgumentException("Board not found id: ${viewModel.boardId}"))
            return
        }

        val groupId: String? = board.groupId

        autocompleteAdapter = ContactsAutocompleteAdapter(requireContext(), groupId)

        binding.inviteInput.apply {
            setAdapter(autocompleteAdapter)
        }
    }

    private fun updateInviteButtonEnabledState(binding: DialogInviteBinding) {
        binding.inviteButton.isEnabled = viewModel.isInviteButtonEnabled.value
    }

    private fun showMenu() {
        DrawingPermissionDrawerFragment
            .show(childFragmentManager)
    }

    /**
     * Recomputes ownership and view-only state from the stored board. A missing board switches to
     * view-only once and clears owner and session code; a finished board is view-only even for its
     * owner.
     */
    private fun resetBoardData(boardId: Long) {
        viewModel.boardId = boardId

        val drawing = DrawingManager.getBoard(boardId)

        if (drawing == null) {
            if (!viewModel.viewOnly) {
                viewModel.apply {
                    viewOnly = true
                    sessionOwnerId = null
                    isOwner = false
                    sessionCode = null
                }
            }
        } else {
            viewModel.apply {
                isOwner = drawing.ownerId == account.accountId
                sessionOwnerId = drawing.ownerId
                serverId = drawing.serverId
                viewOnly = (!isOwner || drawing.isFinished)
            }
            sessionTaskExecutor!!.apply {
                with(sessionManager) {
                    // The session code is taken only when the session manager is working on this
                    // same board, so another session's code is never shown.
                    if (this.boardId == boardId) {
                        viewModel.sessionCode = sessionManager.sessionCode
                        binding?.sessionCodeButton?.text = viewModel.sessionCode
                    }
                }
            }
        }
    }

    /**
     * The list is reloaded only when the drawing-access column actually changes, which avoids a
     * rebuild on every call.
     */
    private fun updateAccessDrawingFeatureUIState() {
        if (context == null) return
        val adapter = participantsAdapter ?: return

        val shouldShowAccDrawing = shouldShowAccDrawing

        if (adapter.drawingAccessEnabled != shouldShowAccDrawing) {
            adapter.drawingAccessEnabled = shouldShowAccDrawing
            reloadParticipantsList()
        }
    }

    /**
     * The column appears only for the owner of an editable board, and only when the account config
     * does not set its visibility to GONE.
     */
    private val shouldShowAccDrawing: Boolean get() {
        return !viewModel.viewOnly && viewModel.isOwner && AccountUIConfigs.getControlDrawPermissionVisibilityState() != VisibilityState.GONE
    }

    private fun reloadParticipantsList() {
        val users: MutableList<ParticipantEntity> = viewModel.participants.toMutableList()
        val contacts: MutableList<ContactEntity> = viewModel.invitedParticipants.toMutableList()
        val emails: List<String> = viewModel.invitedEmails

        // move the session owner to the top
        for (user in users) {
            if (viewModel.sessionOwnerId == user.id) {
                users.remove(user)
                users.add(0, user)
                break
            }
        }

        // These counts feed the seat check in the invite button and the limit warning.
        viewModel.participantsCount = users.size

        // View-only boards show joined users only; pending invitations and the limit warning are
        // not updated.
        if (viewModel.viewOnly) {
            participantsAdapter?.submitList(users)
        } else {
            // update invites count limitation
            val participantsIds = users.map { it.id }.toSet()
            // Invited contacts whose server id already appears among joined participants are left
            // out, so nobody is counted twice.
            val invitedContacts = contacts.filter { !participantsIds.contains(it.serverId) }

            viewModel.invitesCount = invitedContacts.size + emails.size

            // On tablets joined users are left out of this list and only pending invitations are
            // shown.
            if (requireActivity().isTablet()) {
                participantsAdapter?.submitList(emptyList(), invitedContacts, emails)
            } else {
                participantsAdapter?.submitList(users, invitedContacts, emails)
            }

            // update warning based on lists changes
            binding?.let {
                updateInviteLimitWarning(it)
            }
        }
    }

    private fun navigateToUpgradeDialog(source: SubscriptionDialog.Source) {
        // The upgrade dialog is placed in the board's fragment container instead of being stacked
        // on this dialog.
        this.navigate(R.id.board_fragment_container, UpgradeDialog.newInstance(source))
    }

    companion object {
        /**
         * A maxSessionParticipants value of -1 turns off both the limit warning and the seat
         * check.
         */
        private const val UNLIMITED_PARTICIPANTS = -1
        /**
         * Subtracted from the participant limit and the current count to get the number of
         * students.
         */
        private const val TUTORS_COUNT = 1

        private const val ARG_BOARD_ID = "arg.board_id"
        private const val TO_DOWN = 180f
        private const val TO_UP = 0f


        /**
         * The board id passed here is what onCreate reads back from the arguments.
         */
        fun newInstance(boardId: Long) = InviteDialog().apply {
            arguments = bundleOf(ARG_BOARD_ID to boardId)
        }
    }
}
