/*
 * Shows an assessment paper's questions and drives its life for the board owner and for
 * participants: creating a preview, starting, finishing, submitting and viewing results. onCreate
 * reads the arguments into AssessmentBoardViewModel, and onViewCreated builds the adapter, wires
 * the buttons, subscribes to the view model's flows and then loads data for the content type.
 * Loaded paper models pass through onAssessmentPaperResponse, which stores the model and its
 * status. Status changes then switch between the question list and the result child fragment, and
 * for a participant a COMPLETED status auto-submits. Per-paper state (model, answersToSend,
 * status) lives in the fragment's view model, while ownership, board, participants and the
 * assessment button flag come from the activity-scoped BoardViewModel.
 */
package com.zalrorex.liveboard.pages.fragments.assessment.board

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.addCallback
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentAssessmentBoardBinding
import com.zalrorex.liveboard.databinding.ItemQuestionBinding
import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.domain.data.AssessmentPaperStatus
import com.zalrorex.liveboard.domain.data.QuestionModel
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.ParticipantManager
import com.zalrorex.liveboard.network.data.AnswersDto
import com.zalrorex.liveboard.network.data.OnlineParticipants
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.dialogs.AssessmentEndWarningDialog
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.navigateIfNotExist
import com.zalrorex.liveboard.pages.extensions.removeIfExist
import com.zalrorex.liveboard.pages.fragments.assessment.AssessmentViewHolder
import com.zalrorex.liveboard.pages.fragments.assessment.ContentType
import com.zalrorex.liveboard.pages.fragments.assessment.result.AssessmentResultFragment
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.adapter.SimpleAdapter
import com.zalrorex.liveboard.util.adapter.areListsEqual
import com.zalrorex.liveboard.util.viewholder.SimpleViewHolder
import com.zalrorex.liveboard.viewmodel.BoardViewModel

import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.isActive

/**
 * The fragment-scoped view model holds this paper's state. The activity-scoped BoardViewModel is
 * shared with the rest of the board and answers isOwner for every branch below.
 */
class AssessmentBoardFragment : Fragment() {
    private val viewModel: AssessmentBoardViewModel by viewModels()
    private val boardViewModel: BoardViewModel by activityViewModels()
    /**
     * Set in onCreateView; most later code reaches it through ?. so calls made without a view do
     * nothing.
     */
    private var binding: FragmentAssessmentBoardBinding? = null
    private var questionsAdapter: SimpleAdapter<QuestionModel, SimpleViewHolder<QuestionModel>>? =
        null
    private var progressHandler: ProgressHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner, so the callback goes away with the
        // fragment. A participant whose paper is not yet submitted finishes the activity, and exit
        // still runs afterwards.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            // A participant leaving an unsubmitted paper closes the whole activity
            if (!boardViewModel.isOwner() && viewModel.assessmentPaperModel?.isSubmitted == false) {
                activity?.finish()
            }
            exit()
        }
        viewModel.isOwner = boardViewModel.isOwner()
        // The host activity must implement ProgressHandler, otherwise this cast throws.
        progressHandler = context as ProgressHandler
        // Paired with the CLOSED update in onDestroy.
        boardViewModel.updatePaperUiState(UiState.OPENED)
        try {
            // Any failure while reading the arguments leads to performExit instead of a crash.
            viewModel.setParametersFromArguments(requireArguments())
        } catch (e: Exception) {
            viewModel.performExit()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentAssessmentBoardBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.let {
            // The order matters: initViews creates the adapter that observers and loadDataBy
            // dereference with !!, and observers are subscribed before loadDataBy starts the
            // requests whose results they consume.
            initViews(it)
            initListeners(it)
            initObservers()
            loadDataBy(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        boardViewModel.updatePaperUiState(UiState.CLOSED)
        questionsAdapter = null
        progressHandler = null
    }

    private fun initObservers() = with(viewModel) {
        exitEvent.collect(viewLifecycleOwner) { exit() }
        loadingEvent.collect(viewLifecycleOwner) {
            if (it) progressHandler?.showProgress() else progressHandler?.dismissProgress()
        }
        errorResourceState.collect(viewLifecycleOwner) { error ->
            updateLoadingState(false)
            error?.resId?.let { resId ->
                showToast(this@AssessmentBoardFragment, resId)
            }
        }
        // The tutor's load passes false, so the list is not filled here. If the status it stores
        // is CREATED, the owner branch of onAssessmentPaperStatus fills the list through
        // openCreatedPaperPreview.
        assessment.filterNotNull().collect(viewLifecycleOwner) {
            onAssessmentPaperResponse(it, false)
        }
        assessmentGetPaperSolved.filterNotNull().collect(viewLifecycleOwner) {
            onAssessmentPaperResponse(it, true)
            // Recomputed here because a solved paper can change isSubmitted while the status stays
            // the same.
            updateActionButtonVisibility()
        }
        assessmentSendPaperSolved.filterNotNull().collect(viewLifecycleOwner) {
            // COMPLETED means the host ended the assessment, so the toast names the host. Any
            // other status means this participant's own submission was accepted. Both cases then
            // exit.
            if (it.status == AssessmentPaperStatus.COMPLETED) {
                // A missing owner id or detached context returns from this value early, with no
                // toast and no exit.
                val ownerId = boardViewModel.board.ownerId ?: return@collect
                val context = context ?: return@collect
                // An unknown contact gives an empty name in the message.
                val userName = GroupContactManager(context).getContact(ownerId)?.name ?: ""
                this@AssessmentBoardFragment.showToast(
                    getString(R.string.msg_host_ended_assessment, userName)
                )
            } else {
                showToast(this@AssessmentBoardFragment, R.string.msg_participant_submitted_assessment)
            }
            viewModel.performExit()
        }
        assessmentPaperToResolve.filterNotNull().collect(viewLifecycleOwner) {
            onAssessmentPaperResponse(it, true)
        }
        assessmentState.collect(viewLifecycleOwner) { onAssessmentPaperStatus(it) }
        // This is the positive answer of the end warning dialog. The owner finishes the
        // assessment. A participant submits a partial answer set with auto = false, the same
        // request a full submission makes.
        warningDialogPositiveEvent.collect(viewLifecycleOwner) {
            if (boardViewModel.isOwner()) {
                viewModel.finishAssessment()
            } else {
                viewModel.assessmentPaperModel?.id?.let {
                    viewModel.sendSolvedPaper(
                        paperId = it,
                        answers = AnswersDto(viewModel.answersToSend.toList()),
                        auto = false
                    )
                }
            }
        }
        // The finish and start results are only subscribed for the owner.
        if (boardViewModel.isOwner()) {
            assessmentFinished.filterNotNull().collect(viewLifecycleOwner) {
                onAssessmentPaperResponse(it, true)
            }
            assessmentStart.filterNotNull().collect(viewLifecycleOwner) {
                onAssessmentPaperResponse(it, true)
            }
        }
    }

    private fun loadDataBy(binding: FragmentAssessmentBoardBinding) {
        when (viewModel.contentType) {
            ContentType.Tutor -> {
                viewModel.getAssessment()
            }

            // A participant starting a paper sees Submit and has no back button, so leaving goes
            // through the system back callback.
            ContentType.Student.ToStart -> {
                viewModel.getPaperToResolve()
                binding.actionButton.text = resources.getString(R.string.submit)
                binding.backButton.isVisible = false
            }

            ContentType.Student.Finished -> {
                // An owner opening a finished paper uses the model taken from the arguments
                // instead of fetching it. A participant requests their solved paper.
                if (boardViewModel.isOwner()) {
                    viewModel.assessmentPaperModel?.run {
                        questionsAdapter!!.submitList(questions)
                        setTitle(name)
                        setSubtitle(questionCount)
                    }
                } else {
                    viewModel.getSolvedPaper()
                }
            }

            ContentType.Dashboard -> {}

            // A missing content type closes the board.
            null -> {
                viewModel.performExit()
            }
        }
    }

    private fun initListeners(binding: FragmentAssessmentBoardBinding) = with(binding) {
        backButton.setOnClickListener {
            LogUtils.log(binding, "backButton click")
            viewModel.performExit()
        }
        actionButton.setOnClickListener {
            LogUtils.log(binding, "actionButton click content = ${viewModel.contentType}")
            // For the tutor, one button either finishes an in-progress assessment or starts one in
            // any other status. A COMPLETED paper hides the button for the owner, see
            // updateActionButtonVisibility.
            when (viewModel.contentType) {
                ContentType.Student.ToStart -> {
                    tryToSubmit()
                }

                ContentType.Tutor -> {
                    viewModel.assessmentPaperModel?.run {
                        if (this.isStatusInProgress) {
                            tryToFinish()
                        } else {
                            startAssessment()
                        }
                    }
                }

                ContentType.Dashboard -> {}

                ContentType.Student.Finished -> {}

                null -> {}
            }
        }
    }

    /**
     * Compares the ids of answered questions with the paper's question ids. For example, questions
     * [1,2,3] with answers for [1,3] do not match, so the warning dialog is shown. Its positive
     * action still sends the partial set. If the paper has no id or no questions, nothing happens.
     */
    private fun tryToSubmit() {
        LogUtils.log(this, "tryToSubmit")
        viewModel.assessmentPaperModel?.id?.let { paperId ->
            val questionIds = viewModel.answersToSend.map { it.questionId }
            val allQuestionIds =
                viewModel.assessmentPaperModel?.questions?.map { it.id } ?: return@let
            if (questionIds.areListsEqual(allQuestionIds)) {
                viewModel.sendSolvedPaper(
                    paperId = paperId,
                    answers = AnswersDto(viewModel.answersToSend.toList()),
                    auto = false
                )
            } else {
                AssessmentEndWarningDialog()
                    .show(childFragmentManager, AssessmentEndWarningDialog::class.java.simpleName)
            }
        }
    }

    private fun tryToFinish() {
        LogUtils.log(this, "tryToFinish")
        // When not everyone has submitted, a single poll is made instead of finishing, so a later
        // press can finish once the polled state allows it.
        if (viewModel.areAllSubmitted)
            viewModel.finishAssessment()
        else {
            viewModel.doOneTimePoll()
        }
    }

    private fun initViews(binding: FragmentAssessmentBoardBinding) = with(binding) {
        val contentType = viewModel.contentType
        // With no content type the adapter is never created, and the view closes.
        if (contentType == null) {
            viewModel.performExit()
            return@with
        }
        // Every row gets the content type and this fragment's view model.
        questionsAdapter = SimpleAdapter(
            ArrayList(),
            createViewHolder = { viewGroup: ViewGroup ->
                val questionItemBinding =
                    ItemQuestionBinding.inflate(layoutInflater, viewGroup, false)
                AssessmentViewHolder(questionItemBinding, contentType, viewModel)
            }
        )
        questionRecyclerView.adapter = questionsAdapter
    }

    /**
     * setSubtitle and setTitle run before the new model is stored, so their owner and isSubmitted
     * check reads the previously stored model.
     */
    private fun onAssessmentPaperResponse(
        paperModel: AssessmentPaperModel,
        updateQuestionsList: Boolean,
    ) {
        binding?.rootView?.isVisible = true
        viewModel.updateLoadingState(false)
        setSubtitle(paperModel.questionCount)
        setTitle(paperModel.name)
        viewModel.assessmentPaperModel = paperModel
        viewModel.updateAssessmentPaperStatus(paperModel.status)
        // Visible for the owner, for a submitted paper, or for any paper not in progress. A
        // participant on an in-progress, unsubmitted paper gets false.
        boardViewModel.assessmentButtonVisibility.value =
            paperModel.isSubmitted || !paperModel.isStatusInProgress || boardViewModel.isOwner()
        if (!updateQuestionsList) return
        // Rows are shown ordered by orderWeight, not by the server's list order.
        questionsAdapter!!.submitList(paperModel.questions.sortedBy { it.orderWeight })
    }

    private fun openAssessmentResult() {
        LogUtils.log(this, "openAssessmentResult")
        binding?.run {
            assessmentResultContainer.isVisible = true
            questionRecyclerView.isVisible = false
            if (boardViewModel.isOwner()) {
                actionButton.text = resources.getString(R.string.finish)
            } else {
                actionButton.text = resources.getString(R.string.submit)
            }
        }
        val fragment = AssessmentResultFragment()
        // navigateIfNotExist keeps repeated IN_PROGRESS or COMPLETED statuses from stacking result
        // fragments.
        navigateIfNotExist(R.id.assessment_result_container, fragment, childFragmentManager)
    }

    private fun openCreatedPaperPreview(paperModel: AssessmentPaperModel?) {
        paperModel ?: return
        binding?.run {
            assessmentResultContainer.isVisible = false
            questionRecyclerView.isVisible = true
            actionButton.text = resources.getString(R.string.start)
        }
        // The owner's preview of a created paper, sorted by orderWeight like the response path.
        questionsAdapter!!.submitList(paperModel.questions.sortedBy { it.orderWeight })
    }

    private fun updateActionButtonVisibility() = binding?.apply {
        val assessmentPaperModel = viewModel.assessmentPaperModel
        val assessmentPaperStatus = viewModel.assessmentState.value
        // The owner sees the button until COMPLETED. A participant sees it only while IN_PROGRESS
        // and not yet submitted; for example, a submitted IN_PROGRESS paper hides it.
        if (boardViewModel.isOwner()) {
            actionButton.isVisible = assessmentPaperStatus != AssessmentPaperStatus.COMPLETED
        } else {
            actionButton.isVisible =
                assessmentPaperStatus == AssessmentPaperStatus.IN_PROGRESS && assessmentPaperModel?.isSubmitted != true
        }
    }

    private fun onAssessmentPaperStatus(state: AssessmentPaperStatus?) {
        LogUtils.log(this, "onAssessmentPaperStatus state = $state")
        // A null status is ignored entirely, including the visibility update.
        state ?: return
        updateActionButtonVisibility()
        if (boardViewModel.isOwner()) {
            when (state) {
                AssessmentPaperStatus.CREATED -> {
                    openCreatedPaperPreview(viewModel.assessmentPaperModel)
                }

                AssessmentPaperStatus.IN_PROGRESS,
                AssessmentPaperStatus.COMPLETED,
                -> {
                    openAssessmentResult()
                }

                else -> {}
            }
        } else if (state == AssessmentPaperStatus.COMPLETED) {
            // When the host completes the assessment, a participant who has not submitted sends
            // whatever answers were collected, marked auto = true.
            viewModel.assessmentPaperModel?.id?.let { paperId ->
                if (viewModel.assessmentPaperModel?.isSubmitted != true) {
                    viewModel.sendSolvedPaper(
                        paperId = paperId,
                        answers = AnswersDto(viewModel.answersToSend.toList()),
                        auto = true
                    )
                }
            }
        }
    }

    /**
     * Only online participants other than the owner count. For example, owner, A online and B
     * offline gives [A]. An empty list shows a toast and nothing is started. The full participant
     * list is passed along with the online ids.
     */
    private fun startAssessment() {
        val participantModels = boardViewModel.participantsLiveData.value ?: return
        val onlineIds = participantModels.filter {
            !it.isOffline() && it.id != boardViewModel.board.ownerId
        }.map {
            it.id
        }
        if (onlineIds.isEmpty()) {
            showToast(this@AssessmentBoardFragment, R.string.msg_no_online_participants)
            return
        }
        viewModel.startAssessment(
            allParticipants = participantModels,
            onlineParticipants = OnlineParticipants(onlineIds)
        )
    }

    /**
     * An owner viewing a submitted paper sees a score as two numbers from getFormattedResult, 0/0
     * when it returns null. Everyone else sees the question count passed in.
     */
    private fun setSubtitle(text: Int) {
        if (boardViewModel.isOwner() && viewModel.assessmentPaperModel?.isSubmitted == true) {
            val result = getFormattedResult(viewModel.assessmentPaperModel) ?: Pair(0, 0)
            binding?.subtitle?.let {
                it.text = resources.getString(
                    R.string.number_slash_number,
                    result.first,
                    result.second
                )
            }
        } else {
            binding?.subtitle?.text =
                resources.getString(R.string.question_with_number, text)
        }
    }

    /**
     * For an owner viewing a submitted paper, the title is the participant looked up by the
     * paper's userId, and text is ignored. An unknown participant gives a null title text.
     */
    private fun setTitle(text: String?) {
        if (boardViewModel.isOwner() && viewModel.assessmentPaperModel?.isSubmitted == true) {
            viewModel.assessmentPaperModel?.run {
                binding?.title?.let { tView ->
                    val name =
                        ParticipantManager.getParticipant(boardViewModel.board.id, userId)?.name
                    tView.text = name
                }
            }
        } else {
            binding?.title?.text = text
        }
    }

    /**
     * Dismisses any progress, removes this fragment if present, then cancels the view model's
     * scope so its pending coroutines stop.
     */
    private fun exit() {
        LogUtils.log(this@AssessmentBoardFragment, "exit  ${viewModel.viewModelScope.isActive}")
        progressHandler?.dismissProgress()
        parentFragmentManager.removeIfExist(AssessmentBoardFragment::class)
        viewModel.viewModelScope.cancel()
    }

    companion object {
        /**
         * Keys read by setParametersFromArguments when the fragment is created.
         */
        const val ARG_ASSESSMENT_ID = "arg.template"
        const val ARG_PAPER = "arg.paper"
        const val ARG_CONTENT_TYPE = "arg.content_type"
    }
}
