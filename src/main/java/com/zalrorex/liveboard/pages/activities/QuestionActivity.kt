/*
 * Shows one of three question screens for a board, chosen by the intent action that one of the
 * three companion factories sets along with the board id. While started it marks the participant
 * online and observes session tasks; on a matching stop signal it either finishes at once or first
 * shows a warning whose confirm button finishes it. onStop marks the participant away only when
 * the user really leaves, not on a configuration change or when finishing.
 */
package com.zalrorex.liveboard.pages.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.data.Question
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.pages.WarningDialog
import com.zalrorex.liveboard.pages.fragments.CreateQuestionFragment
import com.zalrorex.liveboard.pages.fragments.QuestionFragment
import com.zalrorex.liveboard.pages.fragments.QuestionResultsFragment
import com.zalrorex.liveboard.util.LogUtils

class QuestionActivity : AppCompatActivity(), WarningDialog.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // custom status bar color on Marshmallow+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            with(window) {
                // xor toggles the light-status-bar flag, so it turns dark icons on only if the
                // flag was not already set.
                decorView.systemUiVisibility = decorView.systemUiVisibility xor
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // dark icons
                statusBarColor = Color.parseColor("#32325D")
            }
        }

        setContentView(R.layout.activity_question)
        // Defaults to 0 when the extra is absent; the session observer compares task board ids
        // against this value.
        drawingId = intent.getLongExtra(EXTRA_DRAWING_ID, 0L)

        if (savedInstanceState == null) {
            val fragment = when(intent.action) {
                ACTION_CREATE_QUESTION -> CreateQuestionFragment.newInstance(drawingId)
                ACTION_ANSWER_QUESTION -> {
                    // The cast needs the question extra to be present, which only
                    // makeIntentToAnswerQuestion guarantees.
                    val question = intent.getSerializableExtra(EXTRA_QUESTION) as Question
                    QuestionFragment.newInstance(question)
                }
                ACTION_QUESTIONS -> QuestionResultsFragment.newInstance(drawingId)
                else -> throw IllegalArgumentException("Unknown action")
            }
            // Only on a fresh start; on recreation the existing fragment is restored instead.
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        LogUtils.log("activity onStart", QuestionActivity::class)
        val sessionExecutor = SessionTaskExecutor.getInstance(application)
        sessionExecutor.setParticipantOnline()
        // Runs on every start, pairing with onStop, so the online state is re-asserted whenever
        // the screen returns.
        sessionExecutor.addObserver(this, sessionObs, 1)
    }

    override fun onStop() {
        super.onStop()
        LogUtils.log("activity onStop", QuestionActivity::class)
        // Skipped on rotation or when finishing, so a screen that is only being recreated or
        // closed does not mark the participant away.
        if (!isChangingConfigurations && !isFinishing) {
            val sessionExecutor = SessionTaskExecutor.getInstance(application)
            sessionExecutor.setParticipantAway()
        }
    }

    /**
     * Reacts only to tasks for this board whose code is 11 and result is 1; the task data is then
     * read as an Int request code.
     */
    private val sessionObs = Observer<SessionTaskExecutor.Task> { task ->
        if (task.boardId != drawingId) return@Observer
        if (task.task == 11 && task.result == 1) {
            val requestCode = task.data as Int
            // Code 2 shows the warning and leaves closing to onPositiveButtonClick; any other code
            // finishes right away.
            if (requestCode == 2) {
                // display dialog then close questions screen
                WarningDialog.newInstance(R.string.message_session_stopped)
                    .show(supportFragmentManager, WarningDialog::class.java.simpleName)
            } else {
                finish()
            }
        }
    }

    /**
     * Called from the warning dialog shown by the session observer, closing the screen once the
     * user confirms.
     */
    override fun onPositiveButtonClick() {
        finish()
    }

    /**
     * Set once in onCreate from the intent and read by the observer on every task.
     */
    private var drawingId: Long = 0L

    companion object {

        private const val EXTRA_DRAWING_ID = "extra.drawing_id"
        private const val EXTRA_QUESTION = "extra.question"

        private const val ACTION_ANSWER_QUESTION = "action.answer_question"
        private const val ACTION_CREATE_QUESTION = "action.create_question"
        private const val ACTION_QUESTIONS = "action.questions"

        const val QUESTIONS_BACK_STACK_NAME = "back_stack.questions"

        /**
         * Opens the results screen for the board, handled by the ACTION_QUESTIONS branch in
         * onCreate.
         */
        fun makeIntent(context: Context, drawingId: Long): Intent {
            return Intent(context, QuestionActivity::class.java).apply {
                action = ACTION_QUESTIONS
                putExtra(EXTRA_DRAWING_ID, drawingId)
            }
        }

        /**
         * Carries the question as a serializable extra, which onCreate casts back to Question.
         */
        fun makeIntentToAnswerQuestion(context: Context,
                                               drawingId: Long, question: Question): Intent {
            return Intent(context, QuestionActivity::class.java).apply {
                action = ACTION_ANSWER_QUESTION
                putExtra(EXTRA_DRAWING_ID, drawingId)
                putExtra(EXTRA_QUESTION, question)
            }
        }

        /**
         * Opens the screen for creating a new question on the given board.
         */
        fun makeIntentToCreateQuestion(context: Context, drawingId: Long): Intent {
            return Intent(context, QuestionActivity::class.java).apply {
                action = ACTION_CREATE_QUESTION
                putExtra(EXTRA_DRAWING_ID, drawingId)
            }
        }
    }
}
