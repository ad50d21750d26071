/*
 * Shows, one question at a time, which participants of a drawing session answered correctly,
 * answered wrongly or gave no answer. It can appear as a dialog or be embedded in a container.
 * onCreate subscribes to live questions, answers and participants for the drawing. Each observer
 * stores its snapshot, and reloadList rebuilds the adapter rows for the selected question. The
 * previous and next buttons move the selection through the questions. While the selected question
 * still has time left, a CountDownTimer redraws the timer and keeps the new-question button
 * disabled. As a dialog the results use a fixed three-column grid, one column per category;
 * embedded, they use grouped sections over a width-derived number of columns.
 */
package com.zalrorex.liveboard.pages.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.method.ArrowKeyMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ResultsAdapter
import com.zalrorex.liveboard.data.Question
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.ParticipantManager
import com.zalrorex.liveboard.domain.manager.QuestionManager
import com.zalrorex.liveboard.drawables.DurationDrawable
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.persistence.entity.AnswerEntity
import com.zalrorex.liveboard.persistence.entity.ParticipantEntity
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getDisplayWidth
import java.util.concurrent.TimeUnit
import kotlin.math.max

class QuestionResultsFragment : DialogFragment() {

    /**
     * Read from the arguments in onCreate; it keys the drawing lookup and all three live queries.
     */
    private var drawingId: Long = 0L
    /**
     * Read from the arguments only on first creation. questionsObs uses it to pick the first
     * question shown, and falls back to index 0 when the id is not in the list.
     */
    private var showQuestionId: String? = null
    
    /**
     * Latest snapshots from the observers. They start empty, so rebuilding before data arrives
     * yields no participant rows.
     */
    private var questions = listOf<Question>()
    private var answers = listOf<AnswerEntity>()
    private var participants = listOf<ParticipantEntity>()

    private var resultsAdapter: ResultsAdapter? = null
    /**
     * Kept as the question object, not an index. Its position is looked up again by id each time,
     * so a reordered questions list still finds it.
     */
    private var selectedQuestion: Question? = null
    
    private lateinit var sessionTaskExecutor: SessionTaskExecutor

    private var timerDrawable: DurationDrawable? = null
    /**
     * Non-null while a countdown is running. onFinish and cancelTimer set it back to null, which
     * lets a later selection start a new timer.
     */
    private var counter: CountDownTimer? = null

    private var currentUserId: String? = null

    /**
     * True when the drawing is missing or finished. It hides the new-question button and skips all
     * timer handling in selectedQuestion.
     */
    private var viewOnly = true

    /**
     * Uses !!, so reading this while the fragment has no view throws a NullPointerException.
     */
    private val fragmentView: View
        get() = view!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment was not created through newInstance, which is the only shown code
        // that sets the arguments.
        val args = arguments!!
        drawingId = args.getLong(ARG_DRAWING_ID)

        val drawing = DrawingManager.getDrawing(drawingId)
        viewOnly = drawing == null || drawing.isFinished

        sessionTaskExecutor = SessionTaskExecutor.getInstance(requireActivity().application)

        val questionsManager = QuestionManager(requireContext())
        // The fragment itself, not its view, is the lifecycle owner. Combined with retainInstance,
        // the subscriptions survive view recreation. If a LiveData getter returns null, that list
        // simply stays empty.
        questionsManager.observeSessionQuestions(drawingId, this, questionsObs)
        questionsManager.getSessionAnswersLive(drawingId)?.observe(this, answersObs)

        val participantsManager = ParticipantManager(requireContext())
        participantsManager.getDrawingParticipantsLiveData(drawingId)?.observe(this, participantsObs)
        // reloadList compares against this id to leave the current account out of every result
        // group.
        currentUserId = GeneralPreferences.CURRENT_ACCOUNT.get(requireContext())

        if (savedInstanceState == null) {
            showQuestionId = args.getString(ARG_SHOW_QUESTION_ID)
        }

        // Keeps the lists, the selection and the drawable fields across configuration changes;
        // onViewCreated then restores the selected question from them.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) = Dialog(activity!!, theme).apply {
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_question_results, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // dialog is non-null only when the fragment is shown as a dialog; that case uses the fixed
        // three-column layout.
        if (dialog != null) {
            initResultsListForTablet()
        } else {
            initResultsList()
        }
        val questionTextView = fragmentView.findViewById<TextView>(R.id.questionText)
        questionTextView.movementMethod = ArrowKeyMovementMethod.getInstance()

        fragmentView.findViewById<View>(R.id.newQuestionButton).setOnClickListener {
            LogUtils.log("New question clicked", QuestionResultsFragment::class)
            AnalyticsUtils.logEvent("questions_create_question")
            if (dialog != null) {
                // As a dialog, it opens the create screen as its own dialog and dismisses this
                // one. Embedded, it replaces the container and adds a back-stack entry, so Back
                // returns to the results.
                val manager = (fragmentManager ?: return@setOnClickListener)
                CreateQuestionFragment.newInstance(drawingId).show(manager, CreateQuestionFragment::class.simpleName)
                dismiss()
            } else {
                fragmentManager?.beginTransaction()
                        ?.addToBackStack("back_stack.questions")
                        ?.replace(R.id.container, CreateQuestionFragment.newInstance(drawingId))
                        ?.commit()
            }
        }

        // Looked up with ?. because a layout may lack this button. Clicking it finishes the whole
        // activity, not just this fragment.
        fragmentView.findViewById<TextView>(R.id.closeButton)?.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            LogUtils.log("Close clicked", QuestionResultsFragment::class)
            AnalyticsUtils.logEvent("questions_close")
            activity.finish()
        }

        fragmentView.findViewById<ImageView>(R.id.nextButton).setOnClickListener {
            selectQuestion(next = true)
        }

        fragmentView.findViewById<ImageView>(R.id.previousButton).setOnClickListener {
            selectQuestion(next = false)
        }

        // Restores the retained selection after the view is recreated. A question that is no
        // longer in the list yields -1 and is skipped.
        val selectedIndex = findSelectedQuestionIndex()
        if (selectedIndex != -1) {
            // This can start the timer before timerDrawable exists; until then updateTimer skips
            // its redraws because it checks for null.
            selectedQuestion(selectedIndex)
        }

        val width = requireContext().dpToPixel(2f)
        val animateStartColor = Color.parseColor("#FCAE1C")
        val animateEndColor = Color.parseColor("#FFE65C")
        val color = Color.parseColor("#D7DEE2")
        timerDrawable = DurationDrawable(width, animateStartColor, animateEndColor, color)

        val timer = fragmentView.findViewById<TextView>(R.id.timer)
        timer.background = timerDrawable

        // Re-applies the disabled state when the selection above has already started a countdown.
        if (counter != null) {
            fragmentView.findViewById<View>(R.id.newQuestionButton)?.isEnabled = false
            fragmentView.findViewById<TextView>(R.id.newQuestionButtonText)?.isEnabled = false
        }

        if (viewOnly) {
            fragmentView.findViewById<View>(R.id.newQuestionButton).visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cancelTimer()
    }

    override fun onCancel(dialog: DialogInterface) {
        AnalyticsUtils.logEvent("questions_close")
    }

    private fun initResultsList() {
        val context = requireContext()
        // Integer columns from the screen width, for example a 1080 px display at density 3 with
        // 180 dp cells gives 1080 / 540 = 2 columns. The float is truncated by toInt.
        val spanCount = context.getDisplayWidth() / context.dpToPixel(
            if (resources.getBoolean(R.bool.isTablet)) 250f else 180f
        )

        val adapter = ResultsAdapter(context)
        val layoutManager = GridLayoutManager(context, spanCount.toInt())
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

            // Items of view type 0 span the whole row
            override fun getSpanSize(position: Int): Int {
                return if (adapter.getItemViewType(position) == 0)
                    // Read at lookup time, so a header row always fills the current column count.
                    layoutManager.spanCount
                else 1
            }
        }

        resultsAdapter = adapter

        val resultsList = fragmentView.findViewById<RecyclerView>(R.id.resultsList)
        resultsList.adapter = adapter
        resultsList.layoutManager = layoutManager
    }

    private fun initResultsListForTablet() {
        val context = requireContext()

        val adapter = ResultsAdapter(context)
        // Three columns line up with addListForTablet, which emits cells in the order correct,
        // wrong, no answer for each row.
        val layoutManager = GridLayoutManager(context, 3)

        resultsAdapter = adapter

        val resultsList = fragmentView.findViewById<RecyclerView>(R.id.resultsList)
        resultsList.adapter = adapter
        resultsList.layoutManager = layoutManager
    }

    private fun updateNavigationButtons(questionIndex: Int) {
        fragmentView.findViewById<ImageView>(R.id.previousButton).isEnabled = questionIndex > 0
        fragmentView.findViewById<ImageView>(R.id.nextButton).isEnabled = questionIndex < questions.size - 1
    }

    /**
     * If nothing is selected, or the selected question has left the list, it jumps to the first
     * question in either direction. At either end of the list it does nothing.
     */
    private fun selectQuestion(next: Boolean) {
        var index = findSelectedQuestionIndex()

        if (index == -1) {
            if (questions.isNotEmpty()) {
                selectedQuestion(0)
            }
            return
        }

        if (next) {
            if (index < questions.size - 1) {
                index += 1
                selectedQuestion(index)
            }
        } else {
            if (index > 0) {
                index -= 1
                selectedQuestion(index)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun selectedQuestion(index: Int) {
        val question = questions[index]
        selectedQuestion = question

        fragmentView.findViewById<TextView>(R.id.questionNumberText).text = "${index + 1} of ${questions.size}"
        fragmentView.findViewById<TextView>(R.id.questionText).text = question.question

        if (!viewOnly) {
            // Remaining time corrected by the session clock offset; a positive value means the
            // question is still open.
            val remindTime = question.getRemindTime(sessionTaskExecutor.sessionManager.offset)
            if (remindTime > 0L) {
                // A countdown that is already running is only made visible, not restarted, even if
                // it was started for another question.
                if (counter != null) {
                    fragmentView.findViewById<TextView>(R.id.timer)?.visibility = View.VISIBLE
                } else {
                    startTimer(question)
                }
            } else {
                fragmentView.findViewById<TextView>(R.id.timer)?.visibility = View.GONE
            }
        }

        reloadList()

        updateNavigationButtons(index)
    }

    /**
     * Rebuilds the adapter rows from the stored snapshots. If the question has no option marked
     * correct, it returns without touching the adapter, so the previous rows stay. Participants
     * without any answer record for this question appear in no group.
     */
    fun reloadList() {
        val question = selectedQuestion

        if (question == null) {
            resultsAdapter?.reloadList(listOf())
            return
        }

        var optionId: String?
        var correctOptionId: String? = null

        for (option in question.options) {
            if (option.isCorrect == true) {
                correctOptionId = option.id
                break
            }
        }

        if (correctOptionId == null)
            return

        val correctParticipantsList = mutableListOf<ResultsAdapter.ParticipantItem>()
        val wrongParticipantsList = mutableListOf<ResultsAdapter.ParticipantItem>()
        val noAnswerParticipantsList = mutableListOf<ResultsAdapter.ParticipantItem>()
        // Strictly negative, so at exactly zero remaining time null answers are still hidden.
        // Before expiry, only participants who chose an option are shown.
        val showNoAnswerParticipants = question.getRemindTime(sessionTaskExecutor.sessionManager.offset) < 0

        participants.forEach { participant ->

            if (participant.id == currentUserId)
                return@forEach

            val participantItem = ResultsAdapter.ParticipantItem(
                participant.id,
                participant.name,
                participant.profileImageURL
            )

            for (answer in answers) {
                // Only the first answer matching both this question and this user counts; the
                // break below ignores any duplicates.
                if (answer.questionId == question.id && answer.userId == participant.id) {

                    optionId = answer.optionId

                    // A null option means a record with no choice. It is listed only after the
                    // time has run out and is otherwise dropped.
                    if (optionId == null) {

                        if (showNoAnswerParticipants) {
                            noAnswerParticipantsList.add(participantItem)
                        }

                    } else if (optionId == correctOptionId) {

                        correctParticipantsList.add(participantItem)

                    } else {

                        wrongParticipantsList.add(participantItem)

                    }

                    break
                }
            }
        }

        // The presentation decides the row shape: interleaved columns in a dialog, stacked
        // sections when embedded.
        if (dialog != null) {
            addListForTablet(correctParticipantsList, wrongParticipantsList, noAnswerParticipantsList)
        } else {
            addList(correctParticipantsList, wrongParticipantsList, noAnswerParticipantsList)
        }
    }

    private fun addList(
        correctParticipantsList: List<ResultsAdapter.ParticipantItem>,
        wrongParticipantsList: List<ResultsAdapter.ParticipantItem>,
        noAnswerParticipantsList: List<ResultsAdapter.ParticipantItem>
    ) {
        // Each non-empty group becomes a header with its count, followed by its members; empty
        // groups are left out. For example, 2 correct, 0 wrong and 1 no-answer gives [CORRECT(2),
        // p1, p2, NO_ANSWER(1), p3].
        val list = mutableListOf<Any>()

        if (correctParticipantsList.isNotEmpty()) {
            list.add(ResultsAdapter.CategoryItem(
                ResultsAdapter.CategoryType.CORRECT,
                correctParticipantsList.size
            ))
            list.addAll(correctParticipantsList)
        }

        if (wrongParticipantsList.isNotEmpty()) {
            list.add(ResultsAdapter.CategoryItem(
                ResultsAdapter.CategoryType.WRONG,
                wrongParticipantsList.size
            ))
            list.addAll(wrongParticipantsList)
        }

        if (noAnswerParticipantsList.isNotEmpty()) {
            list.add(ResultsAdapter.CategoryItem(
                ResultsAdapter.CategoryType.NO_ANSWER,
                noAnswerParticipantsList.size
            ))
            list.addAll(noAnswerParticipantsList)
        }

        resultsAdapter?.reloadList(list)
    }

    private fun addListForTablet(
        correctParticipantsList: List<ResultsAdapter.ParticipantItem>,
        wrongParticipantsList: List<ResultsAdapter.ParticipantItem>,
        noAnswerParticipantsList: List<ResultsAdapter.ParticipantItem>
    ) {
        // The number of grid rows equals the longest group; shorter groups are padded with
        // DummyItem so every row has exactly three cells.
        val count = max(correctParticipantsList.size, max(wrongParticipantsList.size, noAnswerParticipantsList.size))

        val list = mutableListOf<Any>()

        // All three headers are always added, even with a count of 0, so each column keeps its
        // heading.
        list.add(ResultsAdapter.CategoryItem(
            ResultsAdapter.CategoryType.CORRECT,
            correctParticipantsList.size
        ))

        list.add(ResultsAdapter.CategoryItem(
            ResultsAdapter.CategoryType.WRONG,
            wrongParticipantsList.size
        ))

        list.add(ResultsAdapter.CategoryItem(
            ResultsAdapter.CategoryType.NO_ANSWER,
            noAnswerParticipantsList.size
        ))

        // For example, 2 correct, 1 wrong and 0 no-answer gives count 2 and six cells: c0, w0,
        // dummy, c1, dummy, dummy.
        for (i in 0 until (count * 3)) {

            when (i % 3) {
                0 -> {
                    // For each residue, (i - k) / 3 equals i / 3, so this index is the row number.
                    val index = i / 3
                    if (index < correctParticipantsList.size) {
                        list.add(correctParticipantsList[index])
                    } else {
                        list.add(ResultsAdapter.DummyItem())
                    }
                }
                1 -> {
                    val index = (i - 1) / 3
                    if (index < wrongParticipantsList.size) {
                        list.add(wrongParticipantsList[index])
                    } else {
                        list.add(ResultsAdapter.DummyItem())
                    }
                }
                2 -> {
                    val index = (i - 2) / 3
                    if (index < noAnswerParticipantsList.size) {
                        list.add(noAnswerParticipantsList[index])
                    } else {
                        list.add(ResultsAdapter.DummyItem())
                    }
                }
            }
        }

        resultsAdapter?.reloadList(list)
    }

    /**
     * The first non-empty delivery with nothing selected chooses showQuestionId's question, or
     * else the first one. Later deliveries only refresh the "n of m" text and the navigation
     * buttons; the stored selectedQuestion object is not replaced.
     */
    private val questionsObs = Observer<List<Question>> {
        questions = it
        if (selectedQuestion == null && questions.isNotEmpty()) {
            showQuestionId?.let { id ->
                val index = findQuestionIndex(id)
                if (index != -1) {
                    selectedQuestion(index)
                    return@Observer
                }
            }
            selectedQuestion(0)
        } else {
            val index = findSelectedQuestionIndex()
            if (index != -1) {
                fragmentView.findViewById<TextView>(R.id.questionNumberText).text = "${index + 1} of ${questions.size}"
                updateNavigationButtons(index)
            }
        }
    }

    /**
     * Any change to answers triggers a full rebuild of the rows for the selected question.
     */
    private val answersObs = Observer<List<AnswerEntity>> {
        answers = it
        reloadList()
    }

    /**
     * A participant joining or leaving rebuilds the rows the same way.
     */
    private val participantsObs = Observer<List<ParticipantEntity>> {
        participants = it
        reloadList()
    }

    private fun findSelectedQuestionIndex(): Int {
        val selectedQuestionId = selectedQuestion?.id ?: return -1
        return findQuestionIndex(selectedQuestionId)
    }

    /**
     * Linear search by id that returns the first match, or -1 when the id is absent or the list is
     * empty.
     */
    private fun findQuestionIndex(questionId: String): Int {
        var index = 0

        for (question in questions) {
            if (question.id == questionId)
                return index
            index += 1
        }

        return -1
    }

    /**
     * The new-question button stays disabled from here until onFinish, so no new question can be
     * created while this one is open.
     */
    private fun startTimer(question: Question) {
        fragmentView.findViewById<TextView>(R.id.timer)?.visibility = View.VISIBLE

        fragmentView.findViewById<View>(R.id.newQuestionButton)?.isEnabled = false
        fragmentView.findViewById<TextView>(R.id.newQuestionButtonText)?.isEnabled = false

        // Runs for the time remaining from now, while each tick reads the actual remaining
        // time. The 20 ms interval keeps the ring animation smooth.
        counter = object : CountDownTimer(question.getRemindTime(sessionTaskExecutor.sessionManager.offset), 20L) {
            override fun onTick(millisUntilFinished: Long) {
                updateTimer(question)
            }

            override fun onFinish() {
                // Clearing the field first lets a later selection start a fresh countdown.
                counter = null
                fragmentView.findViewById<TextView>(R.id.timer)?.visibility = View.GONE

                fragmentView.findViewById<View>(R.id.newQuestionButton)?.isEnabled = true
                fragmentView.findViewById<TextView>(R.id.newQuestionButtonText)?.isEnabled = true

                // The no-answer group depends on the remaining time, so the list is rebuilt at
                // finish, but only if this question is still the one shown.
                if (selectedQuestion?.id == question.id) {
                    reloadList()
                }
            }
        }

        counter?.start()
    }

    /**
     * Called from onDestroyView so that ticks stop once the view is gone. Cancelling does not run
     * onFinish, so it does not re-enable the buttons.
     */
    private fun cancelTimer() {
        counter?.cancel()
        counter = null
    }

    fun updateTimer(question: Question) {
        val timer = fragmentView.findViewById<TextView>(R.id.timer)

        if (timer != null && timerDrawable != null) {

            val remindTime = question.getRemindTime(sessionTaskExecutor.sessionManager.offset)
            // Share of time left, for example 15000 ms remaining of a 60000 ms duration gives 25.
            timerDrawable!!.setPercentage(100f * remindTime / question.duration)

            // Minutes and seconds, each taken modulo 60, for example 75000 ms gives "01:15".
            val time = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(remindTime) % 60,
                TimeUnit.MILLISECONDS.toSeconds(remindTime) % 60
            )

            val spannable = SpannableString(time)
            // The span end of 5 matches the length of the "mm:ss" text built above.
            spannable.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(RelativeSizeSpan(1.5f), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            timer.text = spannable
        }
    }

    companion object {

        private const val ARG_DRAWING_ID = "arg.drawing_id"
        private const val ARG_SHOW_QUESTION_ID = "arg.show_question_id"

        /**
         * Only showQuestionId is optional; when it is null, the first question is shown once the
         * list arrives.
         */
        fun newInstance(drawingId: Long, showQuestionId: String? = null) = QuestionResultsFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_DRAWING_ID, drawingId)
                putString(ARG_SHOW_QUESTION_ID, showQuestionId)
            }
        }
    }
}
