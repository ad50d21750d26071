/*
 * Renders one assessment question as a RecyclerView row: a markdown title, the question number and
 * type, and a nested option list. The shared view model decides the mode. While its paper is
 * neither submitted nor completed, or on the dashboard, a selectable option adapter is attached,
 * and clicks become AnswerDto events sent back to that view model. Otherwise a read-only adapter
 * shows each option marked as correct, wrong or skipped. After the selectable adapter is attached,
 * any answer already pending in the view model's answersToSend is applied again, so selections and
 * typed text survive view recreation.
 */
package com.zalrorex.liveboard.pages.fragments.assessment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ItemOptionBinding
import com.zalrorex.liveboard.databinding.ItemQuestionBinding
import com.zalrorex.liveboard.domain.converters.toDefaultAnswerAdapterModel
import com.zalrorex.liveboard.domain.data.AnswerAdapterModel
import com.zalrorex.liveboard.domain.data.AnswerModel
import com.zalrorex.liveboard.domain.data.AssessmentPaperStatus
import com.zalrorex.liveboard.domain.data.MarkedAnswerType
import com.zalrorex.liveboard.domain.data.OptionModel
import com.zalrorex.liveboard.domain.data.QuestionModel
import com.zalrorex.liveboard.network.data.AnswerDto
import com.zalrorex.liveboard.pages.extensions.addNewLineToMDIfNeed
import com.zalrorex.liveboard.pages.fragments.assessment.board.AssessmentBoardViewModel
import com.zalrorex.liveboard.util.adapter.MultiSelectableAdapter
import com.zalrorex.liveboard.util.adapter.SelectableAdapter
import com.zalrorex.liveboard.util.adapter.SimpleAdapter
import com.zalrorex.liveboard.util.adapter.SingleSelectableAdapter
import com.zalrorex.liveboard.util.image.getMarkdownCoinPlugin
import com.zalrorex.liveboard.util.viewholder.SimpleViewHolder
import com.zalrorex.liveboard.widget.redesign.item.QuestionType
import io.noties.markwon.Markwon
import io.noties.markwon.SoftBreakAddsNewLinePlugin

/**
 * contentType defaults to Student.ToStart, the only type whose option clicks produce answers;
 * viewModel and onItemClick may be null, and then the paper-state checks and answer events do
 * nothing.
 */
class AssessmentViewHolder(
    val binding: ItemQuestionBinding,
    private val contentType: ContentType = ContentType.Student.ToStart,
    private val viewModel: AssessmentBoardViewModel? = null,
    var onItemClick: ((AnswerDto) -> Unit)? = null,
) : SimpleViewHolder<QuestionModel>(binding.root) {

    override fun onBind(item: QuestionModel) {
        val res = binding.root.resources
        val context = binding.root.context
        // A new Markwon instance is built on every bind, with the coin plugin and with soft breaks
        // rendered as real line breaks.
        val markwon = Markwon.builder(context)
            .usePlugin(context.getMarkdownCoinPlugin())
            .usePlugin(SoftBreakAddsNewLinePlugin.create())
            .build()
        markwon.setMarkdown(binding.questionTitle, item.content.addNewLineToMDIfNeed())

        binding.run {
            // The number comes from the adapter position, not from the model, so the first row
            // (position 0) shows 1.
            questionNumber.text = res.getString(
                R.string.question_letter_with_number,
                bindingAdapterPosition + 1
            )
            questionType.text = res.getString(
                R.string.question_type,
                item.type?.value
            )
        }

        // A null view model or paper model counts as neither submitted nor completed, so the
        // editable option list is shown.
        val isSubmitted = viewModel?.assessmentPaperModel?.isSubmitted == true
        val isCompleted = viewModel?.assessmentPaperModel?.status == AssessmentPaperStatus.COMPLETED
        // The dashboard always gets the option adapter; for example, a submitted paper viewed with
        // ContentType.Dashboard still takes the first branch.
        if (!(isSubmitted || isCompleted) || contentType == ContentType.Dashboard) {
            initOptionAdapter(binding, item)
        } else { // after assessment ended show answered adapter
            initFinishedAnswerAdapter(binding, item)
        }
    }

    private fun initOptionAdapter(binding: ItemQuestionBinding, questionModel: QuestionModel) {
        val options = questionModel.answerOptions
        // The adapter class follows the question type; a null type returns early, and no adapter
        // is attached for that bind.
        val adapter: SimpleAdapter<OptionModel, OptionViewHolder> = when (questionModel.type) {
            QuestionType.SINGLE_CHOICE -> { SingleSelectableAdapter(options, { pos, item -> onItemClick(pos, item, questionModel) }, false) { parent -> returnViewHolder(parent, questionModel) } }
            QuestionType.MULTIPLE_CHOICE -> { MultiSelectableAdapter(options, { pos, item -> onItemClick(pos, item, questionModel) }) { parent -> returnViewHolder(parent, questionModel) } }
            // Open-ended questions start with an empty list; the row to show is submitted just
            // below.
            QuestionType.OPEN_ENDED -> { SimpleAdapter(mutableListOf<OptionModel>(), createViewHolder = { parent -> returnViewHolder(parent, questionModel) }) }
            null -> return
        }
        binding.optionList.adapter = adapter
        adapter.submitList(
            if (QuestionType.OPEN_ENDED == questionModel.type) { // if is open-ended need to show a dummy display object
                // The placeholder has an empty id and empty content, zero numeric fields and
                // false; handleConfigChanges may replace it with saved text.
                mutableListOf(
                    OptionModel("", "", 0, 0, false)
                )
            } else {
                questionModel.answerOptions
            }
        )
        // This must run after the adapter is attached, because handleConfigChanges reads it back
        // from binding.optionList.
        handleConfigChanges(questionModel)
    }

    private fun initFinishedAnswerAdapter(binding: ItemQuestionBinding, questionModel: QuestionModel) {
        // CONVERTING
        val optionAnswers = questionModel.answerOptions.map { item -> item.toDefaultAnswerAdapterModel() }.toMutableList()
        // The correct set is taken from each option's isCorrect flag; it may be empty.
        val correctAnswers = questionModel.answerOptions.filter { it.isCorrect }
        val participantAnswer = questionModel.answer

        // Update local items + adapter for marked answers
        when (questionModel.type) {
            QuestionType.SINGLE_CHOICE, QuestionType.MULTIPLE_CHOICE -> updateMarkedType(questionModel.type, optionAnswers, correctAnswers, participantAnswer)
            // Open-ended results get one extra row holding the participant's text, or a single
            // space when there is no answer.
            QuestionType.OPEN_ENDED -> optionAnswers.add(AnswerAdapterModel("", MarkedAnswerType.DEFAULT, participantAnswer?.content ?: " "))
            null -> return
        }

        val adapter = getAnsweredAdapter(optionAnswers, questionModel)
        binding.optionList.adapter = adapter
        adapter?.submitList(optionAnswers)
    }

    /**
     * Each option is classified by comparing the participant's choice with the correct set.
     * Example, single choice with options A, B and C, correct A, chosen B: A becomes
     * SKIPPED_CORRECT, B becomes MARKED_WRONG and C stays DEFAULT. When no option is flagged
     * correct, chosen options become MARKED_CORRECT and the rest DEFAULT.
     */
    private fun updateMarkedType(type: QuestionType?, optionAnswerResults: MutableList<AnswerAdapterModel>, correctAnswers: List<OptionModel>, participantAnswer: AnswerModel?) {
        optionAnswerResults.forEachIndexed { index, elem ->
            val userConsideredTrue = when (type) {
                QuestionType.SINGLE_CHOICE -> participantAnswer?.optionId == elem.answerId
                // A null answer or null optionIds counts as not chosen.
                QuestionType.MULTIPLE_CHOICE -> participantAnswer?.optionIds?.any { id -> id == elem.answerId } == true
                else -> false
            }
            val correctionResult = correctAnswers.any { it.id == elem.answerId }
            when {
                correctAnswers.isEmpty() -> { elem.markedAnswerType = if (userConsideredTrue) MarkedAnswerType.MARKED_CORRECT else MarkedAnswerType.DEFAULT }
                userConsideredTrue && correctionResult -> elem.markedAnswerType = MarkedAnswerType.MARKED_CORRECT
                else -> when {
                    userConsideredTrue && !correctionResult -> elem.markedAnswerType = MarkedAnswerType.MARKED_WRONG
                    !userConsideredTrue && correctionResult -> elem.markedAnswerType = MarkedAnswerType.SKIPPED_CORRECT
                    else -> elem.markedAnswerType = MarkedAnswerType.DEFAULT
                }
            }
        }
    }

    private fun getAnsweredAdapter(optionAnswerResults: MutableList<AnswerAdapterModel>, questionModel: QuestionModel): SimpleAdapter<AnswerAdapterModel, AnsweredViewHolder>? {
        return when (questionModel.type) {
            // The single-choice results adapter is built with isSelectable = false, so this
            // read-only list has no click handling.
            QuestionType.SINGLE_CHOICE -> { SingleSelectableAdapter(optionAnswerResults, isSelectable = false, createViewHolder = { parent -> returnAnsweredViewHolder(parent, questionModel) }) }
            QuestionType.MULTIPLE_CHOICE -> { MultiSelectableAdapter(optionAnswerResults, createViewHolder = { parent -> returnAnsweredViewHolder(parent, questionModel) }) }
            // The open-ended adapter starts empty, and the caller then submits the single text
            // row.
            QuestionType.OPEN_ENDED -> { SimpleAdapter(mutableListOf(), createViewHolder = { parent -> returnAnsweredViewHolder(parent, questionModel) }) }
            null -> null
        }
    }

    /**
     * Each option row gets the view model, question type and content type, and its clicks are
     * routed to this holder's onItemClick together with the question.
     */
    private fun returnViewHolder(parent: ViewGroup, questionModel: QuestionModel) = ItemOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false).let { item -> OptionViewHolder(item, viewModel, questionModel.type, contentType) { pos, it -> onItemClick(pos, it, questionModel) } }

    private fun returnAnsweredViewHolder(parent: ViewGroup, questionModel: QuestionModel) = ItemOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false).let { item -> AnsweredViewHolder(item, questionModel.type, contentType) }

    /**
     * Only Student.ToStart reacts. The selection is updated first, because the multiple-choice
     * branch builds its DTO from adapter.selectedItems.
     */
    private fun onItemClick(itemPostion: Int, it: OptionModel, question: QuestionModel) {
        if (contentType == ContentType.Student.ToStart) {
            val adapter = binding.optionList.adapter as? SelectableAdapter<*, *>?
            adapter?.setSelectedItem(itemPostion)
            question.type?.let { type ->
                val answerDto = when (type) {
                    // Single choice sends only the clicked option's id.
                    QuestionType.SINGLE_CHOICE -> {
                        AnswerDto(
                            question.id,
                            it.id
                        )
                    }

                    // Multiple choice sends the ids of all currently selected items; items that
                    // are not OptionModel are dropped.
                    QuestionType.MULTIPLE_CHOICE -> {
                        AnswerDto(
                            question.id,
                            optionIds = adapter?.selectedItems?.mapNotNull { (it as? OptionModel)?.id }
                        )
                    }

                    // Open-ended sends the content of the OptionModel passed in by the row.
                    QuestionType.OPEN_ENDED -> {
                        AnswerDto(
                            question.id,
                            content = it.content
                        )
                    }
                }
                // The DTO is forwarded together with the question type and id; with no view model,
                // nothing is sent.
                viewModel?.onAnswerSelectedEvent(type, question.id, answerDto)
            }
        }
    }

    private fun handleConfigChanges(questionModel: QuestionModel) {
        // Returns quietly when no adapter is attached, there is no view model, or no pending
        // answer matches this question's id.
        val adapter = binding.optionList.adapter ?: return // nothing to do here
        val answersToSend = viewModel?.answersToSend ?: return
        val answer = answersToSend.firstOrNull { it.questionId == questionModel.id } ?: return

        when (questionModel.type) {
            QuestionType.SINGLE_CHOICE -> handleSingleChoiceAfterConfigChange(adapter, answer)
            QuestionType.MULTIPLE_CHOICE -> handleMultipleChoiceAfterConfigChange(adapter, answer)
            QuestionType.OPEN_ENDED -> handleOpenEndedAfterConfigChange(adapter, answer)
            else -> {} // nothing to do here
        }
    }

    private fun handleSingleChoiceAfterConfigChange(adapter: RecyclerView.Adapter<*>, answer: AnswerDto) {
        val optionId = answer.optionId ?: return
        @Suppress("UNCHECKED_CAST")
        (adapter as? SingleSelectableAdapter<OptionModel, *>)?.let { singleSelectableAdapter ->
            val optionPosition = singleSelectableAdapter.items.indexOfFirst { it.id == optionId }
            singleSelectableAdapter.setSelectedItem(optionPosition)
        }
    }

    private fun handleMultipleChoiceAfterConfigChange(adapter: RecyclerView.Adapter<*>, answer: AnswerDto) {
        val optionIds = answer.optionIds ?: return
        // Each saved id is looked up and selected in turn; for example, ids [3, 7] select the
        // positions of options 3 and 7.
        optionIds.forEach { optionId ->
            @Suppress("UNCHECKED_CAST")
            (adapter as? MultiSelectableAdapter<OptionModel, *>)?.let { multiSelectableAdapter ->
                val optionPosition = multiSelectableAdapter.items.indexOfFirst { it.id == optionId }
                multiSelectableAdapter.setSelectedItem(optionPosition)
            }
        }
    }

    private fun handleOpenEndedAfterConfigChange(adapter: RecyclerView.Adapter<*>, answer: AnswerDto) {
        val content = answer.content ?: return
        // The restored text replaces the empty open-ended placeholder through a new single-item
        // list.
        val optionModelList = mutableListOf(
            OptionModel("", content, 0, 0, false)
        )
        @Suppress("UNCHECKED_CAST")
        (adapter as? SimpleAdapter<OptionModel, *>)?.submitList(optionModelList)
    }
}
