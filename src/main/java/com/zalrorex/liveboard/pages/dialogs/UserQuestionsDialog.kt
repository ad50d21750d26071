/*
 * Shows a non-cancelable dialog that loads a list of questions from AccountTaskExecutor and builds
 * one spinner row per question. It collects the chosen answers into a map keyed by each question's
 * field and sends them back. The observer drives the flow: result 0 shows the progress bar, and
 * result 1 stores the list and builds the rows. Result 2, or result 1 with non-list data, closes
 * the dialog. Each spinner is tagged with its field and each "other" editor with field plus
 * "Editor", so updateDoneButtonState and sendAnswers can find them again.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.data.UserQuestionDto
import com.zalrorex.liveboard.text.SimpleTextWatcher

class UserQuestionsDialog : DialogFragment() {

    /**
     * Implemented by the parent fragment or, when there is none, by the host activity; it is
     * notified just before the dialog dismisses itself.
     */
    interface Listener {
        fun onUserQuestionsDialogDismissed()
    }

    companion object {
        fun newInstance() = UserQuestionsDialog()
    }

    /**
     * Reacts only to tasks numbered 15 and ignores result codes other than 0, 1 and 2.
     */
    private val accountObs = Observer<AccountTaskExecutor.Task> { task ->
        if (task.task == 15) {
            when (task.result) {
                0 -> {
                    requireView().findViewById<ProgressBar?>(R.id.progressBar)?.visibility =
                        View.VISIBLE
                }
                1 -> {
                    requireView().findViewById<ProgressBar?>(R.id.progressBar)?.visibility =
                        View.GONE
                    // A successful result whose data is not a list is treated as having nothing to
                    // ask, so the dialog closes.
                    if (task.data is List<*>) {
                        userQuestionDtos = task.data as List<UserQuestionDto>
                        showQuestions(userQuestionDtos!!)
                    } else {
                        performDismiss()
                    }
                }
                2 -> {
                    requireView().findViewById<ProgressBar?>(R.id.progressBar)?.visibility =
                        View.GONE
                    performDismiss()
                }
            }
        }
    }
    /**
     * Stays null until the questions arrive; because the instance is retained, it outlives view
     * recreation and lets onViewCreated rebuild the rows.
     */
    private var userQuestionDtos: List<UserQuestionDto>? = null
    private lateinit var textNotSelected: String
    private lateinit var textOther: String
    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement Listener, otherwise the cast throws ClassCastException during
        // attach.
        listener = if (parentFragment != null) {
            parentFragment as Listener
        } else {
            context as Listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeping the instance means onCreate sees a saved state on recreation, so the request
        // below is made only once per dialog.
        retainInstance = true
        isCancelable = false

        // On first creation only, the observer is registered and the questions are requested; a
        // restored instance already holds its list.
        if (savedInstanceState == null) {
            AccountTaskExecutor.getInstance(requireActivity().application).let {
                it.addObserver(this, accountObs, 16)
                it.getUserQuestions()
            }
        }

        textNotSelected = getString(R.string.user_info_dialog_not_selected)
        textOther = getString(R.string.user_info_dialog_other)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return LayoutInflater.from(requireContext()).inflate(R.layout.dialog_user_questions, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.doneButton).setOnClickListener {
            sendAnswers()
        }
        // Rebuilds the rows on a recreated view when the questions arrived before it; otherwise
        // the observer builds them later.
        userQuestionDtos?.let {
            showQuestions(it)
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Appends rows to the container without clearing it. Entries lacking a title, field or
     * variants get no row, and sendAnswers skips them the same way.
     */
    private fun showQuestions(userQuestionDtos: List<UserQuestionDto>) {
        val context = context ?: return
        requireView().findViewById<LinearLayout?>(R.id.spinnersContainer)?.let { container ->
            LayoutInflater.from(context)?.let { inflater ->
                for (spinnerDto in userQuestionDtos) {
                    if (spinnerDto.title == null || spinnerDto.field == null || spinnerDto.variants == null) continue

                    val view = inflater.inflate(R.layout.item_user_question, container, false)
                    view.findViewById<TextView>(R.id.title).also {
                        // Required questions get a star suffix, so a required title "Age" is shown
                        // as "Age *".
                        it.text = spinnerDto.title + if(spinnerDto.required) " *" else ""
                    }
                    view.findViewById<EditText>(R.id.otherEditor).let { editor ->
                        return@let view.findViewById<Spinner>(R.id.spinner).also { spinner ->
                            editor.addTextChangedListener(object : SimpleTextWatcher() {
                                override fun onTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    before: Int,
                                    count: Int
                                ) {
                                    // A non-null error marks a required "other" answer that was
                                    // left empty; typing clears that mark and turns the spinner
                                    // text black again.
                                    if (editor.error != null) {
                                        (spinner.selectedView as TextView).setTextColor(editor.resources.getColor(android.R.color.black))
                                        editor.error = null
                                    }
                                    updateDoneButtonState()
                                }
                            })
                            // This tag is how updateDoneButtonState and sendAnswers find the
                            // editor that belongs to a question.
                            editor.tag = spinnerDto.field + "Editor"
                            editor.onFocusChangeListener = object : View.OnFocusChangeListener {
                                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                                    // Leaving a required editor flags it with an empty error
                                    // string and red spinner text; the non-null error is what the
                                    // text watcher later checks.
                                    if (!hasFocus && spinnerDto.required) {
                                        (spinner.selectedView as TextView).setTextColor(editor.resources.getColor(android.R.color.holo_red_dark))
                                        editor.error = ""
                                    }
                                }
                            }
                        }
                    }.also { spinner ->
                        spinner.tag = spinnerDto.field
                        val editor = view.findViewById<EditText>(R.id.otherEditor)

                        // Position 0 is always the placeholder. For example, variants ["A", "B"]
                        // with hasOther set give [not selected, "A", "B", other].
                        val items = arrayListOf<String>().also { list ->
                            list += textNotSelected
                            list += spinnerDto.variants!!
                            if (spinnerDto.hasOther) list += textOther
                        }

                        ArrayAdapter(context, android.R.layout.simple_list_item_1, items).also { adapter ->
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            spinner.adapter = adapter
                            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                                // Skips the required-field highlight for the initial selection callback
                                var ignore: Boolean = true
                                override fun onItemSelected(
                                    parent: AdapterView<*>?,
                                    view: View?,
                                    position: Int,
                                    id: Long
                                ) {
                                    // A null view returns before ignore is cleared, so the
                                    // highlight stays suppressed until a callback with a view
                                    // arrives.
                                    view ?: return
                                    val item = adapter.getItem(position)
                                    with(editor) {
                                        // The free-text editor is visible only while the "other"
                                        // item is selected.
                                        if (item == textOther) {
                                            visibility = View.VISIBLE
                                        } else {
                                            visibility = View.GONE
                                        }
                                    }
                                    // The placeholder turns red only for required questions and
                                    // only after the first callback; any other choice resets the
                                    // text to black.
                                    if (item == textNotSelected && spinnerDto.required && !ignore) {
                                        (spinner.selectedView as TextView).setTextColor(view.resources.getColor(android.R.color.holo_red_dark))
                                    } else {
                                        (spinner.selectedView as TextView).setTextColor(view.resources.getColor(android.R.color.black))
                                    }
                                    with(editor) {
                                        if (this.error != null) {
                                            this.error = null
                                        }
                                    }
                                    updateDoneButtonState()
                                    // Cleared after the first real callback, so the spinner's
                                    // initial selection never flags the row red.
                                    ignore = false
                                }

                                override fun onNothingSelected(parent: AdapterView<*>?) {

                                }
                            }
                        }
                    }
                    container.addView(view)
                }
            }
        }
    }


    /**
     * Enables the done button only when every required question has a real choice and, if that
     * choice is "other", non-empty text. It returns at the first question that fails. Selections
     * are matched by their displayed string against the placeholder and "other" labels.
     */
    private fun updateDoneButtonState() {
        userQuestionDtos?.let { dtos ->
            requireView().findViewById<LinearLayout?>(R.id.spinnersContainer)?.let { container ->
                for(dto in dtos) {
                    if (!dto.required) continue
                    container.findViewWithTag<Spinner>(dto.field).also {
                        if (it.selectedItem.toString() == textNotSelected) {
                            requireView().findViewById<Button?>(R.id.doneButton)?.isEnabled = false
                            return
                        }
                        if (it.selectedItem.toString() == textOther) {
                            container.findViewWithTag<EditText>(dto.field + "Editor").let { editor ->
                                if (editor.text.isNullOrEmpty()) {
                                    requireView().findViewById<Button?>(R.id.doneButton)?.isEnabled = false
                                    return
                                }
                            }
                        }
                    }
                }
                requireView().findViewById<Button?>(R.id.doneButton)?.isEnabled = true
            }
        }
    }

    /**
     * Walks the questions in list order. The first required question without an answer is
     * highlighted and stops the send, so nothing is sent and the dialog stays open. Optional
     * questions left on the placeholder, or on "other" with empty text, are left out of the map.
     */
    private fun sendAnswers() {
        val activity = activity ?: return
        requireView().findViewById<LinearLayout>(R.id.spinnersContainer)?.let { container ->
            userQuestionDtos?.let { dtos ->
                val data = mutableMapOf<String, String>()
                for (spinnerDto in dtos) {
                    if (spinnerDto.title == null || spinnerDto.field == null || spinnerDto.variants == null) continue

                    container.findViewWithTag<Spinner>(spinnerDto.field).also {
                        if (it.selectedItem.toString() == textNotSelected) {
                            if (spinnerDto.required) {
                                (it.selectedView as TextView).setTextColor(activity.resources.getColor(android.R.color.holo_red_dark))
                                return
                            }
                        } else if (it.selectedItem.toString() == textOther) {
                            // For "other", the typed text is sent in place of the label. For
                            // example, field "city" with text "Oslo" gives city to Oslo.
                            container.findViewWithTag<EditText>(spinnerDto.field + "Editor").also { editor ->
                                if (editor.text.isNullOrEmpty()) {
                                    if (spinnerDto.required) {
                                        (it.selectedView as TextView).setTextColor(editor.resources.getColor(android.R.color.holo_red_dark))
                                        editor.error = ""
                                        return
                                    }
                                } else {
                                    data[spinnerDto.field!!] = editor.text.toString()
                                }
                            }
                        } else {
                            data[spinnerDto.field!!] = it.selectedItem as String
                        }
                    }
                }
                // Runs only after every question has passed, and the dialog closes right after the
                // answers are handed off.
                AccountTaskExecutor.getInstance(activity.application).sendUserAnswers(data)
                performDismiss()
            }
        }
    }

    /**
     * The listener is called before dismiss; after onDetach it is null and only the dismissal
     * happens.
     */
    private fun performDismiss() {
        listener?.onUserQuestionsDialogDismissed()
        dismiss()
    }
}
