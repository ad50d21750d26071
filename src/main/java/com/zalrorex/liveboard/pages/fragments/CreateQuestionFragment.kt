/*
 * Lets the user write a question, pick a yes or no answer and send it through SessionTaskExecutor,
 * either as a dialog or as a plain fragment in a container. Edits to the question text and taps on
 * either option both lead to updateSendButton, which enables sending only when an option is
 * selected and the text is not blank. A send click checks AccountPreferences and either sends a
 * NewQuestion or opens the subscription screen. The outcome comes back later through sessionObs,
 * which toggles the progress spinner, opens QuestionResultsFragment on success or shows a Snackbar
 * on error. The chosen answer is kept in yesSelected so it can be put back on a recreated view.
 */
package com.zalrorex.liveboard.pages.fragments

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.app.Dialog
import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.google.android.material.snackbar.Snackbar
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.data.NewQuestion
import com.zalrorex.liveboard.data.Question
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.pages.SubscriptionsDialog
import com.zalrorex.liveboard.persistence.AccountPreferences
import com.zalrorex.liveboard.text.SimpleTextWatcher
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.KeyboardUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.dpToPixel

class CreateQuestionFragment : DialogFragment() {

    companion object {
        private const val ARG_DRAWING_ID = "arg.drawing_id"

        /**
         * The drawing id is stored in the arguments and read back in sessionObs on success, so
         * instances must be built here or arguments!! will throw.
         */
        fun newInstance(drawingId: Long): CreateQuestionFragment {
            val args = Bundle()
            args.putLong(ARG_DRAWING_ID, drawingId)
            return CreateQuestionFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and so yesSelected, across configuration changes; only the view is
        // rebuilt, and onViewCreated reapplies the saved choice.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached; the transparent window lets the
        // layout draw its own background.
        return Dialog(activity!!, theme).apply {
            window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_question, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.cancelButton).setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            LogUtils.log("Cancel clicked", CreateQuestionFragment::class)
            AnalyticsUtils.logEvent("create_question_close")

            // dialog is null when the fragment is hosted as an ordinary fragment, so closing falls
            // back to the activity's back handling.
            if (dialog != null) {
                dismiss()
            } else {
                activity.onBackPressed()
            }

        }

        view.findViewById<EditText>(R.id.questionEditor)
            .addTextChangedListener(object : SimpleTextWatcher() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateSendButton()
                }
            })
        view.findViewById<View>(R.id.sendButton).setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            LogUtils.log("Send button clicked", CreateQuestionFragment::class)

            val questionText = requireView().findViewById<EditText>(R.id.questionEditor).text

            // Same condition that updateSendButton uses to enable the button, checked again so a
            // click never sends blank text or a question with no answer chosen.
            if(questionText.isNullOrBlank() || (!requireView().findViewById<View>(R.id.yesAnswer).isSelected && !requireView().findViewById<View>(R.id.noAnswer).isSelected)) {
                return@setOnClickListener
            }

            AnalyticsUtils.logEvent("create_question_send")

            val accountPrefs = AccountPreferences.current(activity)
            // With no current account preferences, the click does nothing beyond the analytics
            // event already logged.
            if (accountPrefs != null) {
                if (accountPrefs.canCreateQuestion.get(activity)) {
                    // setYesSelected keeps exactly one option selected, so yesAnswer's selected
                    // flag alone gives the answer: true for yes, false for no.
                    val question = NewQuestion(
                        questionText.toString(),
                        requireView().findViewById<View>(R.id.yesAnswer).isSelected
                    )

                    // Nothing is returned here; progress, success and errors all arrive later in
                    // sessionObs.
                    SessionTaskExecutor.getInstance(activity.application).sendQuestion(question)

                } else {
                    SubscriptionsDialog.showSubscriptionScreen(activity, 6)
                }
            }

        }

        // Both option views share one inner layout with textView and checkBox ids; only the label
        // differs.
        requireView().findViewById<View>(R.id.yesAnswer).findViewById<TextView>(R.id.textView).setText(R.string.yes)
        requireView().findViewById<View>(R.id.yesAnswer).setOnClickListener {
            setYesSelected(true)
        }
        requireView().findViewById<View>(R.id.noAnswer).findViewById<TextView>(R.id.textView).setText(R.string.no)
        requireView().findViewById<View>(R.id.noAnswer).setOnClickListener {
            setYesSelected(false)
        }

        // Dismiss keyboard if user clicks around
        requireView().findViewById<View>(R.id.rootLayout).setOnClickListener {
            context?.let {
                // If the editor cannot be found, the let block exits and the keyboard stays as it
                // is.
                KeyboardUtils.hideKeyboard(it, requireView().findViewById(R.id.questionEditor) ?: return@let)
            }
        }

        // From here on, task updates from the executor reach sessionObs, with this fragment passed
        // along with the observer.
        SessionTaskExecutor.getInstance(requireActivity().application).addObserver(
            this,
            sessionObs,
            1
        )

        // Puts back a choice made before the view was rebuilt; with no choice yet, the send button
        // starts disabled because neither option is selected.
        if (yesSelected != null) {
            setYesSelected(yesSelected!!)
        } else {
            updateSendButton()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        AnalyticsUtils.logEvent("create_question_close")
    }

    /**
     * Null until the user taps an option; stored outside the views so it outlives them.
     */
    private var yesSelected : Boolean? = null

    /**
     * The value is saved before the view check, so a call made while there is no view is still
     * applied by onViewCreated later.
     */
    private fun setYesSelected(yes: Boolean) {
        yesSelected = yes
        if(view == null) {
            return
        }
        setOptionViewSelected(
            requireView().findViewById<View>(R.id.yesAnswer),
            yes
        )
        setOptionViewSelected(
            requireView().findViewById<View>(R.id.noAnswer),
            !yes
        )

        updateSendButton()
    }

    /**
     * The isSelected flag is the state that the send click and updateSendButton read; everything
     * after it is styling. Both the label and the checkbox backgrounds must be GradientDrawable,
     * or the casts throw.
     */
    private fun setOptionViewSelected(optionView: View, selected: Boolean) {
        optionView.isSelected = selected
        // TextView
        optionView.findViewById<TextView>(R.id.textView).apply {
            setTextColor(
                Color.parseColor(
                    if (selected) {
                        "#FFFFFF"
                    } else {
                        "#32325D"
                    }
                )
            )
            (background as GradientDrawable).apply {
                // The border is 2dp wide, converted to pixels for this view's display.
                setStroke(
                    dpToPixel(optionView.context, 2f),
                    Color.parseColor(
                        if (selected) {
                            "#FFFFFF"
                        } else {
                            "#32325D"
                        }
                    )
                )
                setColor(
                    Color.parseColor(
                        if (selected) {
                            "#37b170"
                        } else {
                            "#ffffff"
                        }
                    )
                )
            }
        }

        // Checkbox
        optionView.findViewById<ImageView>(R.id.checkBox).apply {
            setColorFilter(
                Color.parseColor(
                    if (selected) {
                        "#ffffff"
                    } else {
                        "#32325D"
                    }
                )
            )
            (background as GradientDrawable).apply {
                setStroke(
                    dpToPixel(optionView.context, 2f),
                    Color.parseColor(
                        if (selected) {
                            "#FFFFFF"
                        } else {
                            "#32325D"
                        }
                    )
                )
                setColor(
                    Color.parseColor(
                        if (selected) {
                            "#37b170"
                        } else {
                            "#ffffff"
                        }
                    )
                )
            }
        }
    }

    /**
     * Example: yes selected with text of only spaces gives hasText false, so the button stays
     * disabled. sendButtonText is optional in the layout, hence the safe call.
     */
    private fun updateSendButton() {
        val hasLabel = requireView().findViewById<View>(R.id.yesAnswer).isSelected || requireView().findViewById<View>(R.id.noAnswer).isSelected

        val enable = if(hasLabel) {
            val hasText = requireView().findViewById<EditText>(R.id.questionEditor).text?.isNotBlank() == true
            hasText
        } else {
            false
        }

        requireView().findViewById<View>(R.id.sendButton).isEnabled = enable
        requireView().findViewById<TextView>(R.id.sendButtonText)?.isEnabled = enable
    }

    /**
     * Only task code 12 is handled. Result 0 shows progress, 1 opens the results, 2 and 4 show an
     * error, and any other result is ignored.
     */
    private val sessionObs = Observer<SessionTaskExecutor.Task> {
        when (it.task) {
            12 -> {
                when (it.result) {
                    0 -> {
                        showSendProgress()
                    }
                    1 -> {
                        dismissSendProgress()
                        // Needs the arguments set by newInstance.
                        val drawingId = arguments!!.getLong(ARG_DRAWING_ID)
                        if(dialog != null) {
                            val fragmentManager = fragmentManager ?: return@Observer

                            // In dialog mode the results open as a new dialog before this one is
                            // dismissed; it.data must be a Question or the cast throws.
                            QuestionResultsFragment.newInstance(
                                drawingId,
                                (it.data as Question).id
                            ).show(fragmentManager, CreateQuestionFragment::class.simpleName)

                            dismiss()
                        } else {
                            // In embedded mode the results replace whatever sits in
                            // R.id.container.
                            fragmentManager
                                ?.beginTransaction()
                                ?.replace(R.id.container, QuestionResultsFragment.newInstance(
                                    drawingId,
                                    (it.data as Question).id
                                ))
                                ?.commit()
                        }
                    }
                    2, 4 -> {
                        dismissSendProgress()

                       // A Snackbar appears only when the task carries an error message resource.
                       it.errorMsgRes?.let {
                            Snackbar.make(requireView(), it, Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns early when there is no view, since requireView would throw. Layouts that have
     * sendButtonText keep the button in place but hide its label and disable it; layouts without
     * it hide the whole button.
     */
    private fun showSendProgress() {
        if (view == null) {
            return
        }

        if (requireView().findViewById<TextView>(R.id.sendButtonText) != null) {
            requireView().findViewById<TextView>(R.id.sendButtonText).visibility = View.GONE
            requireView().findViewById<View>(R.id.sendButton).isEnabled = false
        } else {
            requireView().findViewById<View>(R.id.sendButton).visibility = View.GONE
        }
        requireView().findViewById<ProgressBar>(R.id.sendProgress).visibility = View.VISIBLE
    }

    /**
     * Reverses showSendProgress for the same two layout variants and hides the spinner again.
     */
    private fun dismissSendProgress() {
        if (view == null) {
            return
        }
        if (requireView().findViewById<TextView>(R.id.sendButtonText) != null) {
            requireView().findViewById<TextView>(R.id.sendButtonText).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.sendButton).isEnabled = true
        } else {
            requireView().findViewById<View>(R.id.sendButton).visibility = View.VISIBLE
        }
        requireView().findViewById<ProgressBar>(R.id.sendProgress).visibility = View.GONE
    }
}
