/*
 * Runs the swipe-collapsible collaboration bar of a board screen: participant avatars, an editable
 * board title, invite buttons and the call, recording and chat options. State comes from a
 * CollaborationViewModel shared through the parent fragment and a BoardViewModel shared through
 * the activity. onCreate hands the executors to the view model, then onViewCreated loads the
 * board, starts observers, sets listeners and builds views in that order. The three participant
 * sources and the expanded flag all lead into updateParticipantsList, which rebuilds the adapter
 * list and refreshes the invite buttons. Expansion runs both ways: the layout's own isExpandedFlow
 * writes viewModel.isExpanded, and that value drives updateExpandedState.
 */
package com.zalrorex.liveboard.pages.fragments

import android.animation.LayoutTransition
import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ParticipantsAdapter
import com.zalrorex.liveboard.databinding.FragmentCollaborationBarBinding
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.data.ParticipantsData
import com.zalrorex.liveboard.pages.InviteDialog
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.isTablet
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.fragments.assessment.board.UiState
import com.zalrorex.liveboard.pages.viewModels.ActionType
import com.zalrorex.liveboard.pages.viewModels.CollaborationOptionType
import com.zalrorex.liveboard.pages.viewModels.CollaborationViewModel
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.util.BalloonUtil
import com.zalrorex.liveboard.util.BalloonUtil.onPrimaryActionClick
import com.zalrorex.liveboard.util.BalloonUtil.onSecondaryActionClick
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.onActionListener
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout
import com.skydoves.balloon.showAlignBottom
import com.zalrorex.liveboard.util.showToast
import kotlinx.coroutines.flow.drop

class CollaborationBarFragment : Fragment() {

    /**
     * Scoped to the parent fragment, so every child of that parent shares one instance;
     * requireParentFragment throws if this fragment is not hosted inside another fragment.
     */
    private val viewModel: CollaborationViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )

    private val boardViewModel: BoardViewModel by activityViewModels()

    /**
     * Nullable so onDestroyView can release the view; code that may run after the view is gone
     * reads it through binding?.
     */
    private var binding: FragmentCollaborationBarBinding? = null
    /**
     * Must be assigned by initViews before updateParticipantsList first runs; the LiveData
     * observers registered earlier only deliver once the view lifecycle reaches STARTED, after
     * onViewCreated returns.
     */
    private lateinit var participantsAdapter: ParticipantsAdapter
    /**
     * Stops initProductTour from registering a second step collector for the same view;
     * onDestroyView resets it so a recreated view can start the tour again.
     */
    private var isProductTourStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.apply {
            // Both executors are fetched from the Application, so the view model gets them before
            // any view callback runs.
            sessionTaskExecutor = SessionTaskExecutor.getInstance(requireActivity().application)
            syncTaskExecutor = SyncTaskExecutor.getInstance(requireActivity().application)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentCollaborationBarBinding.inflate(inflater)
        // binding was assigned on the line above, so the non-null assertion holds here.
        return binding?.root!!
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The board has to be loaded before anything below reads viewModel.board for its name,
        // ownerId, serverId or isFinished.
        viewModel.initBoard(requireActivity().intent)
        viewModel.initObservables(requireContext())
        // Observers are registered before initViews creates the adapter; this is why the LiveData
        // delivery timing noted on participantsAdapter matters.
        binding?.let { binding ->
            initObservers(binding)
            initListeners(binding)
            initViews(binding)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets late callbacks see the view is gone, and the reset lets a
        // recreated view run the product tour again.
        binding = null
        isProductTourStarted = false
    }

    private fun initObservers(binding: FragmentCollaborationBarBinding) {
        // Each of the three participant sources triggers a full rebuild that rereads the current
        // value of all three, so the order in which they change does not matter.
        viewModel.participantsFlow.observe(viewLifecycleOwner) {
            updateParticipantsList()
        }
        viewModel.invitedParticipantsFlow.observe(viewLifecycleOwner) {
            updateParticipantsList()
        }
        viewModel.invitedEmailsFlow.observe(viewLifecycleOwner) {
            updateParticipantsList()
        }

        viewModel.navigateToUpgradeDialog.collect(viewLifecycleOwner) { source ->
            navigateToUpgradeDialog(source)
        }

        viewModel.updateBoardName.collect(viewLifecycleOwner) {
            // The event's value is ignored; the title is always reread from viewModel.board.
            binding.title.setText(viewModel.board.name)
        }

        viewModel.isExpanded.collect(viewLifecycleOwner) { isExpanded ->
            updateExpandedState(binding, isExpanded)
        }

        viewModel.recordingState.collect(viewLifecycleOwner) { action ->
            recordingButtonVisibility(action)
        }

        viewModel.startCallState.collect(viewLifecycleOwner) { action ->
            startCallButtonVisibility(action)
        }

        // drop(1) skips the layout's first emission, its starting state, so only later changes are
        // logged; writing isExpanded then triggers the updateExpandedState observer above.
        binding.root.isExpandedFlow
            .drop(1)
            .collect(viewLifecycleOwner) { isExpanded ->
                if (isExpanded) {
                    MixpanelBoardTrack.logCollaborationBarExpandClick()
                } else {
                    MixpanelBoardTrack.logCollaborationBarCollapseClick()
                }
                viewModel.isExpanded.value = isExpanded
            }

        // The menu button stays hidden only while the paper UI is OPENED.
        boardViewModel.paperUiState.collect(viewLifecycleOwner) { uiState ->
            binding.menuButton.isVisible = uiState != UiState.OPENED
        }

    }

    private fun initViews(binding: FragmentCollaborationBarBinding) {
        // A finished board is locked: drawing toggles, participant removal and swiping are enabled
        // only for the owner of an unfinished board.
        val isLocked = viewModel.board.isFinished
        participantsAdapter = ParticipantsAdapter(
            context = binding.root.context,
            listener = listener
        )
        participantsAdapter.drawingAccessEnabled = viewModel.isOwner() && isLocked.not()
        participantsAdapter.removeParticipantEnabled = viewModel.isOwner() && isLocked.not()
        binding.participantsRecyclerView.adapter = participantsAdapter
        // With no item animator, every submitted list appears at once without change animations.
        binding.participantsRecyclerView.itemAnimator = null
        binding.root.setEnableTouch(viewModel.isOwner() && isLocked.not())
        updateParticipantsList()
        // Only the visible width is passed to the view model; height changes are ignored.
        binding.root.translationListener = object : SwipeCollapsibleLayout.TranslationListener() {
            override fun onVisibleWidthChanged(visibleWidth: Int) {
                viewModel.visibleWidth.value = visibleWidth
            }

            override fun onVisibleHeightChanged(visibleHeight: Int) {}
        }

        binding.title.setText(viewModel.board.name)

        val currentAccount =
            AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return
        // The bar starts expanded only for the owner of an unlocked board who has not invited
        // anyone yet; an owner with hasInvited true starts collapsed.
        viewModel.isExpanded.value = viewModel.isOwner() && isLocked.not() && !currentAccount.hasInvited

        updateUiByBoardUiState()
    }

    /**
     * Collects boardUiState while the view lifecycle is at least CREATED, using the binding
     * captured when the collector was registered.
     */
    private fun updateUiByBoardUiState() {
        binding?.let { binding ->
            boardViewModel.boardUiState.collectInLifecycle(
                viewLifecycleOwner,
                Lifecycle.State.CREATED
            ) { uiState ->
                val isHost = uiState == BoardViewModel.BoardState.HOST
                // recordingButtonVisibility and startCallButtonVisibility also set startRecording
                // and startCall, so whichever collector runs last decides their visibility.
                binding.options.apply {
                    invite.isVisible = isHost
                    startRecording.isVisible = isHost
                    startCall.isVisible = isHost
                }
            }
        }
    }

    private fun initProductTour(binding: FragmentCollaborationBarBinding) {
        val currentAccount =
            AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
                ?: return
        // The tour runs only for an owner on a tablet who has not passed it, and at most once per
        // view.
        if (currentAccount.isPassedProductTour || !viewModel.isOwner() || !isTablet || isProductTourStarted) return
        isProductTourStarted = true
        boardViewModel.currentStep.collectInLifecycle(
            viewLifecycleOwner,
            Lifecycle.State.CREATED
        ) { stepType ->
            if (currentAccount.isPassedProductTour) return@collectInLifecycle
            when (stepType) {
                // Anchors the add-students balloon under the extended invite button; its primary
                // action marks the step passed and logs an invite click but does not open the
                // invite dialog.
                BoardViewModel.StepType.ADD_PEOPLE -> {
                    BalloonUtil.getBalloon(
                        binding.root.context,
                        BalloonUtil.StepType.ADD_STUDENTS
                    ).also { balloon ->
                        binding.inviteButtonExtended.showAlignBottom(balloon)
                        balloon.onPrimaryActionClick(BalloonUtil.StepType.ADD_STUDENTS) {
                            boardViewModel.makeCurrentStepPassed()
                            MixpanelBoardTrack.logInviteButtonClick(
                                paramValue = "collaboration",
                                sessionId = viewModel.board.serverId
                            )
                        }
                        // The secondary action only updates the trial-suggestion condition and
                        // leaves the current step unchanged.
                        balloon.onSecondaryActionClick(BalloonUtil.StepType.ADD_STUDENTS) {
                            boardViewModel.updateConditionToShowTrialSuggestion()
                        }
                    }
                }

                BoardViewModel.StepType.CALL -> {
                    BalloonUtil.getBalloon(binding.root.context, BalloonUtil.StepType.CALL)
                        .also { balloon ->
                            binding.options.startCall.showAlignBottom(balloon)
                            balloon.onPrimaryActionClick(BalloonUtil.StepType.CALL) {
                                // CALL is the last step handled here: the flag makes every later
                                // initProductTour call return at its first guard.
                                currentAccount.isPassedProductTour = true
                                boardViewModel.makeCurrentStepPassed()
                                boardViewModel.updateConditionToShowTrialSuggestion()
                            }
                            balloon.onSecondaryActionClick(BalloonUtil.StepType.CALL) {
                                boardViewModel.updateConditionToShowTrialSuggestion()

                            }
                        }
                }

                else -> {}
            }
        }
    }

    private fun recordingButtonVisibility(actionType: ActionType) {
        binding?.let { binding ->
            val isHost = boardViewModel.boardUiState.value == BoardViewModel.BoardState.HOST
            binding.options.startRecording.isVisible =
                actionType == ActionType.SHOW && isHost
        }
    }

    private fun startCallButtonVisibility(actionType: ActionType) {
        binding?.let { binding ->
            val isHost = boardViewModel.boardUiState.value == BoardViewModel.BoardState.HOST
            binding.options.startCall.isVisible =
                actionType == ActionType.SHOW && isHost
        }
    }

    private fun updateInviteButtonsVisibility(binding: FragmentCollaborationBarBinding) {
        // On non-host devices the invite buttons keep whatever visibility they already had.
        if (boardViewModel.boardUiState.value != BoardViewModel.BoardState.HOST) return
        // Despite its name this is a list of ids: joined ids, invited contact ids as strings, and
        // invited emails, with one occurrence of ownerId removed; for example, joined
        // ["owner","a"] with nothing invited gives ["a"].
        val participantsCount = (viewModel.participantsFlow.value?.map { it.id } ?: emptyList()) +
                (viewModel.invitedParticipantsFlow.value?.map { it.id.toString() }
                    ?: emptyList()) +
                (viewModel.invitedEmailsFlow.value ?: emptyList()) -
                viewModel.board.ownerId
        // With nobody but the owner, a standalone invite button shows, compact when collapsed and
        // extended when expanded; otherwise invite moves into the options row.
        if (participantsCount.isEmpty()) {
            binding.inviteButton.isVisible = viewModel.isExpanded.value != true
            binding.inviteButtonExtended.isVisible = viewModel.isExpanded.value == true
            binding.options.invite.isVisible = false
        } else {
            binding.inviteButton.isVisible = false
            binding.inviteButtonExtended.isVisible = false
            binding.options.invite.isVisible = true
        }
    }

    private fun updateTitleVisibility(
        binding: FragmentCollaborationBarBinding,
        isExpanded: Boolean,
    ) {
        // The title is visible only while the bar is expanded.
        binding.title.isVisible = isExpanded
    }

    private fun initListeners(binding: FragmentCollaborationBarBinding) {
        binding.menuButton.setOnClickListener {
            LogUtils.log(binding, "more menu clicked")
            MixpanelBoardTrack.logCollaborationBarSettingsButtonClick()
            boardViewModel.collaborationMenuClicked()
        }

        binding.title.apply {
            onActionListener { actionId ->
                hideKeyboard()
                // Any of / < > : " \ | ? * anywhere in the text rejects the name and restores the
                // board's current name; an empty name is restored too, so only non-empty, valid
                // names reach renameBoardName.
                if (text.matches(".*[/<>:\"\\\\|?*].*".toRegex())) {
                    binding.title.setText(viewModel.board.name)
                    showToast(R.string.error_name_can_not_contain_symbols)
                } else if (binding.title.text.isEmpty()) {
                    binding.title.setText(viewModel.board.name)
                    showToast(R.string.error_name_empty)
                } else {
                    viewModel.renameBoardName(binding.title.text.toString())
                }
            }
        }
        // All three invite entry points log the same analytics event and open the same dialog;
        // only their log messages differ.
        binding.inviteButton.setOnClickListener {
            LogUtils.log(binding, "invite button click, collapsed")
            MixpanelBoardTrack.logInviteButtonClick(
                paramValue = "collaboration",
                sessionId = viewModel.board.serverId
            )
            navigateToInviteDialog()
        }

        binding.inviteButtonExtended.setOnClickListener {
            LogUtils.log(binding, "invite button click, extended")
            MixpanelBoardTrack.logInviteButtonClick(
                paramValue = "collaboration",
                sessionId = viewModel.board.serverId
            )
            navigateToInviteDialog()
        }
        binding.options.apply {
            invite.setOnClickListener {
                LogUtils.log(this, "invite button click, collapsed")
                MixpanelBoardTrack.logInviteButtonClick(
                    paramValue = "collaboration",
                    sessionId = viewModel.board.serverId
                )
                navigateToInviteDialog()
            }

            startCall.setOnClickListener {
                MixpanelBoardTrack.logCallButtonClick("collaboration")
                // Call, recording and chat clicks are logged and then passed to the view model as
                // a CollaborationOptionType.
                viewModel.optionSelectedEvent(CollaborationOptionType.START_CALL)
            }
            startRecording.setOnClickListener {
                MixpanelBoardTrack.logRecordingButtonClick("collaboration")
                viewModel.optionSelectedEvent(CollaborationOptionType.START_RECORDING)
            }
            chat.setOnClickListener {
                MixpanelBoardTrack.logChatOpenButtonClick("collaboration")
                viewModel.optionSelectedEvent(CollaborationOptionType.CHAT)
            }
        }
    }

    private fun updateExpandedState(
        binding: FragmentCollaborationBarBinding,
        isExpanded: Boolean,
    ) {
        // Runs the participant rebuild first so the adapter's minimized mode matches the new
        // expanded value.
        updateParticipantsList()
        updateTitleVisibility(binding, isExpanded)
        updateInviteButtonsVisibility(binding)
        // Enables CHANGING transitions so the options row animates its size as its orientation and
        // bias change.
        binding.options.root.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        if (isExpanded) {
            // The product tour is only attempted from the callback passed to expand.
            binding.root.expand {
                initProductTour(binding)
            }
            binding.options.root.orientation = LinearLayout.HORIZONTAL
            binding.options.root.layoutParams = binding.options.root.layoutParams
            (binding.options.root.layoutParams as ConstraintLayout.LayoutParams).also {
                it.horizontalBias = 0.5f
                binding.options.root.layoutParams = it
            }
        } else {
            binding.options.root.orientation = LinearLayout.VERTICAL
            binding.options.root.layoutParams = binding.options.root.layoutParams
            (binding.options.root.layoutParams as ConstraintLayout.LayoutParams).also {
                // Collapsed, the options stack vertically at the start edge, offset by the
                // coll_bar_options_margin dimension.
                it.horizontalBias = 0.0f
                it.marginStart = resources.getDimension(R.dimen.coll_bar_options_margin).toInt()
                binding.options.root.layoutParams = it
            }
            binding.root.collapse()
        }
    }

    private fun updateParticipantsList() {
        participantsAdapter.apply {
            // Any value other than true, null included, puts the adapter into minimized mode.
            isMinimized = viewModel.isExpanded.value != true
        }
        val participants = viewModel.participantsFlow.value ?: emptyList()
        // The board owner is listed first, followed by the other participants
        val owners =
            participants.firstOrNull { participant -> participant.id == viewModel.board.ownerId }
                ?.let { owner -> listOf(owner) + participants.filter { it != owner } }
                ?: return
        val invited = viewModel.invitedParticipantsFlow.value ?: emptyList()
        val ownersIds = owners.map { it.id }.toSet()
        // Invited contacts whose serverId already matches a joined participant are dropped, so
        // nobody is listed twice.
        val invitedContacts = invited.filter { it.serverId !in ownersIds }
        participantsAdapter.run {
            // Collapsed, only joined participants are shown; expanded, invited contacts and
            // invited emails follow them.
            if (viewModel.isExpanded.value == true) {
                submitList(
                    owners,
                    invitedContacts,
                    viewModel.invitedEmailsFlow.value ?: emptyList()
                )
            } else {
                submitList(owners)
            }
        }
        binding?.also { updateInviteButtonsVisibility(it) }
    }

    /**
     * Built when the fragment is constructed, so it already exists when initViews hands it to the
     * adapter.
     */
    private val listener = object : ParticipantsAdapter.Listener {
        override fun onSetParticipantDrawingEnabled(
            participantId: String,
            enabled: Boolean,
        ) {
            LogUtils.log(this, "onSetParticipantDrawingEnabled")
            // Nothing happens while detached from an activity; otherwise the toggle is logged
            // first, then applied if the account may change drawing access, or the upgrade dialog
            // opens if the subscription can be upgraded, and otherwise nothing else happens.
            activity?.run {
                if (enabled) {
                    MixpanelBoardTrack.logEnableDrawingPermission(paramValue = "collaboration")
                } else {
                    MixpanelBoardTrack.logDisableDrawingPermission(paramValue = "collaboration")
                }
                if (viewModel.account.canChangeDrawingAccess) {
                    SessionTaskExecutor
                        .getInstance(application)
                        .enableParticipantDrawing(
                            participantId = participantId,
                            enable = enabled,
                        )
                } else if (viewModel.account.isSubscriptionUpgradable) {
                    navigateToUpgradeDialog(SubscriptionDialog.Source.CONTROL_DRAWING_ACCESS)
                }
            }
        }

        override fun onRemoveParticipantByEmail(email: String) {
            LogUtils.log(this, "onRemoveParticipantByEmail")
            // A detached fragment returns before logging or removing anything.
            val context = context ?: return
            // The analytics parameter records where the removal happened: "collaboration" when
            // expanded, "invite" when collapsed.
            if (viewModel.isExpanded.value == true) {
                MixpanelBoardTrack.logRemoveInvitedUser(paramValue = "collaboration")
            } else {
                MixpanelBoardTrack.logRemoveInvitedUser(paramValue = "invite")
            }
            // A removal by email fills only the emails field of ParticipantsData; removal by id
            // below fills only contactIds.
            SyncTaskExecutor.getInstance(context.applicationContext as Application).removeFromSession(
                boardId = viewModel.board.id,
                removeData = ParticipantsData(emails = listOf(email))
            )
        }

        override fun onRemoveParticipantById(participantId: String) {
            LogUtils.log(this, "onRemoveParticipantById")
            val context = context ?: return
            MixpanelBoardTrack.logRemoveJoinedUser(paramValue = "collaboration")
            SyncTaskExecutor.getInstance(context.applicationContext as Application).removeFromSession(
                boardId = viewModel.board.id,
                removeData = ParticipantsData(contactIds = listOf(participantId))
            )
        }
    }

    private fun navigateToInviteDialog() {
        // Both dialogs are placed in board_fragment_container through the navigate extension.
        navigate(R.id.board_fragment_container, InviteDialog.newInstance(viewModel.board.id))
    }

    private fun navigateToUpgradeDialog(source: SubscriptionDialog.Source) {
        navigate(R.id.board_fragment_container, UpgradeDialog.newInstance(source))
    }

}
