/*
 * Shows a timed multiple-choice question as a dialog that cannot be cancelled, and sends the
 * answer through SessionTaskExecutor. Creating the fragment sends an answer with no option at
 * once. Tapping an option records selectedOptionId and enables the send button. Pressing send, or
 * the countdown ending with an option picked, sends that option and closes the dialog. A
 * CountDownTimer started in onResume redraws the ring and the text every 20 ms from the question's
 * remaining time, adjusted by the session manager's offset.
 */
package com.zalrorex.liveboard.pages.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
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
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.data.NewAnswer
import com.zalrorex.liveboard.data.Option
import com.zalrorex.liveboard.data.Question
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.drawables.DurationDrawable
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.LogUtils

import java.util.concurrent.TimeUnit

class QuestionFragment : DialogFragment() {
    /**
     * The running countdown, or null before one starts and after onFinish; onResume checks it so
     * only one timer runs.
     */
    private var counter: CountDownTimer? = null
    private var timerDrawable: DurationDrawable? = null
    private lateinit var question: Question
    /**
     * Null until an option is tapped; it decides whether send is enabled and whether onFinish
     * sends anything.
     */
    private var selectedOptionId: String? = null
    private lateinit var sessionTaskExecutor: SessionTaskExecutor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requires the argument that newInstance stores; a fragment built without it throws here.
        question = arguments!!.getSerializable(ARG_QUESTION) as Question

        // A retained instance keeps counter and selectedOptionId when its activity is recreated,
        // and onCreate does not run again, so the empty answer below is sent once per instance.
        retainInstance = true
        sessionTaskExecutor = SessionTaskExecutor.getInstance(requireActivity().application)

        // Sends an answer for this question with a null option before the user has chosen
        // anything.
        val newAnswer = NewAnswer(question.id, null)
        sessionTaskExecutor.sendAnswer(newAnswer)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps do not close the dialog, so only send, timer expiry or
        // dismiss end it.
        isCancelable = false
        val dialog = Dialog(activity!!, theme)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_question, container, false)

        val optionsLayout: GridLayout = root.findViewById(R.id.optionsLayout)

        // Options are built before onViewCreated, and addOptionsView restores the highlight from
        // selectedOptionId.
        addOptionsView(inflater, optionsLayout)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val strokeSize = requireContext().dpToPixel(8f).toFloat()
        val topLeftColor = Color.parseColor("#FCAE1C")
        val bottomRightColor = Color.parseColor("#FFE65C")
        val backgroundColor = Color.parseColor("#D7DEE2")
        timerDrawable =
            DurationDrawable(strokeSize, topLeftColor, bottomRightColor, backgroundColor)

        val timer: TextView = requireView().findViewById(R.id.timer)
        timer.background = timerDrawable

        requireView().findViewById<View>(R.id.sendButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // If the fragment is detached the click is ignored.
                    val activity = activity ?: return
                    LogUtils.log("Send clicked", QuestionFragment::class)

                    // Nothing is sent without a choice. The counter is cancelled before sending so
                    // that onFinish cannot send a second answer.
                    val selectedOption = selectedOptionId ?: return
                    counter?.cancel()

                    val newAnswer = NewAnswer(question.id, selectedOption)
                    SessionTaskExecutor.getInstance(activity.application)
                        .sendAnswer(newAnswer)
                    dismiss()
                }
            })

        val questionTextView: TextView = requireView().findViewById(R.id.questionText)
        questionTextView.text = question.question
        questionTextView.movementMethod = ArrowKeyMovementMethod.getInstance()

        // This runs here and not in onCreateView because updateSendButton calls requireView, which
        // throws until onCreateView has returned.
        updateSendButton()
    }

    override fun onResume() {
        super.onResume()

        // A resumed retained instance already has its timer running, so no second one starts.
        if (counter != null) return
        val millisecondsLeft = calculateDuration()
        // For example, with 250 ms left the question closes at once and sends nothing.
        if (millisecondsLeft < 300) { // Don't bother making a timer for less than 0.3 secs...
            if (dialog != null) {
                this.dismiss()
            } else {
                activity!!.finish()
            }
        } else {
            startTimer(millisecondsLeft)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops ticks that would call requireView after the fragment is gone.
        counter?.cancel()
    }

    private fun addOptionsView(inflater: LayoutInflater,optionsLayout: GridLayout) {
        // All options share one listener and find their Option through the view tag. Selecting one
        // clears every other child, so at most one option is highlighted.
        val optionClickListener = View.OnClickListener { view ->
            val option: Option = view.tag as Option
            selectedOptionId = option.id

            setOptionViewSelected(view, true)

            for (i in 0 until optionsLayout.childCount) {
                val subView: View = optionsLayout.getChildAt(i)
                if (view != subView) {
                    setOptionViewSelected(subView, false)
                }
            }

            updateSendButton()
        }

        for (option: Option in question.options) {
            val itemView = inflater.inflate(R.layout.item_question_option, optionsLayout, false)
            itemView.tag = option

            val textView: TextView = itemView.findViewById(R.id.textView)
            textView.text = option.text

            itemView.setOnClickListener(optionClickListener)
            optionsLayout.addView(itemView)

            // Re-applies the earlier choice when views are rebuilt for the retained instance.
            if (this.selectedOptionId == option.id) {
                setOptionViewSelected(itemView, true)
            } else {
                setOptionViewSelected(itemView, false)
            }
        }
    }

    /**
     * Applies the selected or unselected colours to both the text and the check box. Both
     * backgrounds must be GradientDrawable, or the casts throw.
     */
    private fun setOptionViewSelected(optionView: View, selected: Boolean) {
        optionView.isSelected = selected

        val textView: TextView = optionView.findViewById(R.id.textView)
        textView.setTextColor(if (selected) Color.parseColor("#FFFFFF") else Color.parseColor("#32325D"))
        val textViewDrawable = textView.background as GradientDrawable
        textViewDrawable.setStroke(
            optionView.context.dpToPixel(2f),
            if (selected) Color.parseColor("#FFFFFF") else Color.parseColor("#32325D")
        )
        textViewDrawable.setColor(if (selected) Color.parseColor("#37b170") else Color.parseColor("#ffffff"))

        val checkBox: ImageView = optionView.findViewById(R.id.checkBox)
        checkBox.setColorFilter (if (selected) Color.parseColor("#ffffff") else Color.parseColor("#32325D"))
        val checkBoxDrawable = checkBox.background as GradientDrawable
        checkBoxDrawable.setStroke(
            optionView.context.dpToPixel(2f),
            if (selected) Color.parseColor("#FFFFFF") else Color.parseColor("#32325D")
        )
        checkBoxDrawable.setColor(if (selected) Color.parseColor("#37b170") else Color.parseColor("#ffffff"))
    }

    private fun startTimer(millisecondsLeft: Long) {
        // Each 20 ms tick recalculates the remaining time from calculateDuration instead of using
        // millisUntilFinished.
        val timer = object : CountDownTimer(millisecondsLeft, 20) {
            override fun onTick(millisUntilFinished: Long) {
                updateTimer()
            }

            override fun onFinish() {
                // The counter is cleared first. With no selection only the earlier null answer
                // exists, and the dialog still closes.
                counter = null
                val activity = activity ?: return
                val selectedOption = selectedOptionId
                if (selectedOption != null) {
                    val newAnswer = NewAnswer(question.id, selectedOption)
                    SessionTaskExecutor.getInstance(activity.application)
                        .sendAnswer(newAnswer)
                }
                dismiss()
            }
        }
        timer.start()
        // Kept so that onResume, the send click and onDestroy can see or cancel it.
        counter = timer
    }

    private fun updateTimer() {
        val timer = requireView().findViewById<TextView>(R.id.timer)
        if (timer != null && timerDrawable != null) {
            val millisecondsLeft = calculateDuration()

            // Update the drawing of the timer.
            val percentage = (millisecondsLeft * 100f) / question.duration
            timerDrawable!!.setPercentage(percentage)

            // Update the text of the timer.
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millisecondsLeft) % 60
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millisecondsLeft) % 60
            val formattedTime = String.format("%02d:%02d", minutes, seconds);
            // The spans cover the first formattedTime.length characters, which hold the time only
            // if the string resource puts its placeholder first.
            val spannableString = this@QuestionFragment.getString(R.string.remaining_time_in_seconds, formattedTime)
            val span = SpannableString(spannableString)
            span.setSpan(
                ForegroundColorSpan(Color.parseColor("#333333")),
                0,
                formattedTime.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            span.setSpan(
                RelativeSizeSpan(1.5f),
                0,
                formattedTime.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            timer.text = span
        }
    }

    private fun updateSendButton() {
        val sendButton: View = requireView().findViewById(R.id.sendButton)
        sendButton.isEnabled = this.selectedOptionId != null

        // This view may be absent, so it is looked up as nullable and skipped when missing.
        val sendButtonText: TextView? = requireView().findViewById(R.id.sendButtonText)
        if (sendButtonText != null) {
            sendButtonText.isEnabled = this.selectedOptionId != null
        }
    }

    private fun calculateDuration(): Long {
        // The remaining time in milliseconds comes from the question, shifted by the session
        // manager's offset.
        val offset = sessionTaskExecutor.sessionManager.getOffset()
        return question.getRemindTime(offset)
    }

    /**
     * When the fragment is not shown as a dialog, dismissing it finishes the host activity
     * instead.
     */
    override fun dismiss() {
        if (dialog != null) {
            super.dismiss()
        } else {
            activity?.finish()
        }
    }

    companion object {
        private const val ARG_QUESTION = "arg.question"
        /**
         * Stores the question in the arguments bundle that onCreate reads, so Question must be
         * Serializable.
         */
        fun newInstance(
            question: Question
        ): QuestionFragment {
            val fragment = QuestionFragment()
            val arguments = Bundle()
            arguments.putSerializable(ARG_QUESTION, question)
            fragment.arguments = arguments
            return fragment
        }
    }

}
