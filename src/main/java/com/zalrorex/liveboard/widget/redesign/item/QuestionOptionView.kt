/*
 * A ConstraintLayout that inflates one quiz answer row and switches it between a selectable
 * letter-and-icon layout and a free-text input, depending on the question type. Setting type
 * changes which views are visible, and setting mode enables or disables them for interaction.
 * Callers then fill the row with setAlphabeticalLetter and setAnswerContent and register callbacks
 * through onTextChange and onRowClicked. They recolor it through isActiveElseDefault, which takes
 * an icon from QuestionType.getStateIcons and a theme color for each marked state. Icons are
 * looked up by the current type, so type should be set before any state call.
 */
package com.zalrorex.liveboard.widget.redesign.item

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.data.MarkedAnswerType
import com.zalrorex.liveboard.pages.extensions.addNewLineToMDIfNeed
import com.zalrorex.liveboard.pages.fragments.assessment.ContentType
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.setIconColor
import com.zalrorex.liveboard.util.image.getMarkdownCoinPlugin

import io.noties.markwon.Markwon
import io.noties.markwon.SoftBreakAddsNewLinePlugin

/**
 * View that represents a question option view in the Quiz.
 */
@StabilityInferred(parameters = 0)
class QuestionOptionView(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    /**
     * Represents the type of the question ([QuestionType]).
     */
    var type: QuestionType? = null
        set(value) {
            // Every assignment, including null, reruns initUi, and the stored value is what
            // setAnswerContent and the state methods read later.
            field = value
            initUi(value)
        }

    private var selectedIcon: ImageView? = null
    private var alphabeticalSymbol: TextView? = null
    private var answer: TextView? = null
    private var input: EditText? = null
    private var selectableViewGroup: Group? = null

    /**
     * Character code of 'A', so a zero-based order maps straight onto capital letters.
     */
    private val startPositionOfAlphabet: Int = 65
    /**
     * Answer Markdown is rendered with the coin plugin, and soft line breaks become real new
     * lines.
     */
    private val markwon = Markwon.builder(context)
        .usePlugin(context.getMarkdownCoinPlugin())
        .usePlugin(SoftBreakAddsNewLinePlugin.create())
        .build()

    var mode: ContentType? = null
        set(value) {
            field = value
            // Input is enabled only in ContentType.Student.ToStart; any other mode, including
            // null, disables both the selectable group and the text input.
            updateTouchable(value)
        }

    init {
        // The layout is inflated with this view as its root, so the lookups below search its own
        // children.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.layout_question_option, this)
        selectedIcon = view.findViewById(R.id.selected_icon)
        alphabeticalSymbol = view.findViewById(R.id.alphabetical_symbol)
        answer = view.findViewById(R.id.answer)
        input = view.findViewById(R.id.input)
        selectableViewGroup = view.findViewById(R.id.single_or_multi_views)
    }

    /**
     * Initialize UI based on [QuestionType].
     */
    private fun initUi(value: QuestionType?) {
        // With three enum values, the else branch catches only null, which leaves the current
        // visibility untouched.
        when (value) {
            QuestionType.SINGLE_CHOICE,
            QuestionType.MULTIPLE_CHOICE -> {
                selectableViewGroup?.visibility = VISIBLE
                input?.visibility = GONE
            }

            QuestionType.OPEN_ENDED -> {
                selectableViewGroup?.visibility = GONE
                input?.visibility = VISIBLE
            }

            else -> {}
        }
    }

    fun onTextChange(function: (String) -> Unit) {
        // Each call adds another watcher without removing earlier ones, so calling it twice
        // invokes both callbacks. The setText call in setAnswerContent also fires them.
        input?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // no-op
            }

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // The callback gets the full current text, not just the changed slice.
                text?.let { function.invoke(it.toString()) }
            }

            override fun afterTextChanged(s: Editable?) {
                // no-op
            }

        })
    }

    private fun updateTouchable(value: ContentType?) {
        selectableViewGroup?.isEnabled = value == ContentType.Student.ToStart
        input?.isEnabled = value == ContentType.Student.ToStart
    }

    fun setAlphabeticalLetter(order: Int) {
        // For example, order 2 gives 65 + 2 = 67, which is 'C'. Orders above 25 run past 'Z'.
        val actualPosition = startPositionOfAlphabet + order
        alphabeticalSymbol?.text = actualPosition.toChar().toString()
    }

    fun setAnswerContent(content: String) {
        // Open-ended content goes into the EditText; any other type, including null, renders
        // Markdown into the answer TextView.
        if (type == QuestionType.OPEN_ENDED) {
            // TODO: check if should double check if input already has same value
            input?.setText(content)
        } else {
            // render only if Markwon hasn't tagged this view yet
            val isFirst = answer?.getTag(R.id.markwon_drawables_scheduler_last_text_hashcode) == null
            // Content is rendered when either Markwon scheduler tag is missing on the view; once
            // both are present, later calls keep the existing rendering.
            if (answer?.getTag(R.id.markwon_drawables_scheduler) == null || isFirst) {
                answer?.let { markwon.setMarkdown(it, content.addNewLineToMDIfNeed()) }
            }
        }
    }

    fun setDefaultState() {
        // Default state uses the first, unselected icon of the triple. For open-ended or null
        // types getStateIcons returns null, so the icon drawable is cleared.
        val iconTint = getColorFromAttribute(context, R.attr.colorT5)
        val labelTint = getColorFromAttribute(context, R.attr.colorT8)
        selectedIcon?.setIconColor(iconTint)
        alphabeticalSymbol?.setTextColor(labelTint)
        selectedIcon?.setImageDrawable(
            QuestionType.getStateIcons(type)?.first?.let {
                AppCompatResources.getDrawable(context, it)
            }
        )
        answer?.setTextColor(labelTint)
    }

    private fun setCorrectAnswerState() {
        // Correct state uses the second icon and colors the icon, letter and text with colorLive.
        val correctColor = getColorFromAttribute(context, R.attr.colorLive)
        selectedIcon?.setImageDrawable(
            QuestionType.getStateIcons(type)?.second?.let {
                AppCompatResources.getDrawable(context, it)
            }
        )
        selectedIcon?.setIconColor(correctColor)

        alphabeticalSymbol?.setTextColor(correctColor)
        answer?.setTextColor(correctColor)
    }

    private fun setWrongAnswerState() {
        // Wrong state uses the third icon; for single choice this is the same drawable as the
        // correct one, told apart only by colorError100.
        val wrongColor = getColorFromAttribute(context, R.attr.colorError100)
        selectedIcon?.setImageDrawable(
            QuestionType.getStateIcons(type)?.third?.let {
                AppCompatResources.getDrawable(context, it)
            }
        )
        selectedIcon?.setIconColor(wrongColor)
        alphabeticalSymbol?.setTextColor(wrongColor)
        answer?.setTextColor(wrongColor)
    }

    private fun setSkippedAnswerState() {
        // A skipped correct option keeps the unselected icon in neutral colorT5 while its letter
        // and text turn colorLive.
        val correctColor = getColorFromAttribute(context, R.attr.colorLive)
        selectedIcon?.setImageDrawable(
            QuestionType.getStateIcons(type)?.first?.let {
                AppCompatResources.getDrawable(context, it)
            }
        )

        selectedIcon?.setIconColor(getColorFromAttribute(context, R.attr.colorT5))
        alphabeticalSymbol?.setTextColor(correctColor)
        answer?.setTextColor(correctColor)
    }


    fun isActiveElseDefault(isActive: MarkedAnswerType) {
        // Each marked answer type is routed to the private method that paints that state.
        when (isActive) {
            MarkedAnswerType.DEFAULT -> setDefaultState()

            MarkedAnswerType.MARKED_CORRECT -> setCorrectAnswerState()

            MarkedAnswerType.MARKED_WRONG -> setWrongAnswerState()

            MarkedAnswerType.SKIPPED_CORRECT -> setSkippedAnswerState()
        }
    }

    fun onRowClicked(function: () -> Unit) {
        // Only the answer text is clickable, and each call replaces the previous listener.
        answer?.setOnClickListener { function.invoke() }
    }
}
