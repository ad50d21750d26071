/*
 * Shows a warning before an assessment ends and passes the user's confirmation back to the
 * assessment board. It shares the board's AssessmentBoardViewModel with its parent fragment.
 * onCreateView styles the dialog window and onStart sets its width. initUiData picks host or
 * participant texts from isOwner. The primary button emits warningDialogPositiveEvent and closes
 * the dialog. The tertiary button only closes it.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.AttrRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogTextBinding
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.pages.fragments.assessment.board.AssessmentBoardViewModel
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setViewBackground
import kotlinx.coroutines.launch

class AssessmentEndWarningDialog : DialogFragment() {

    private var binding: DialogTextBinding? = null
    /**
     * Scoped to the parent fragment, so the board and this dialog use the same instance and the
     * board can receive the emitted event. requireParentFragment throws if the dialog is not shown
     * as a child of a fragment.
     */
    private val assessmentBoardViewModel: AssessmentBoardViewModel by viewModels({ requireParentFragment() })

    override fun onStart() {
        super.onStart()
        context?.let { ctx ->
            val width = ctx.getDimenValue(R.dimen.DIALOG_width)

            dialog?.window?.apply {
                // Sized in onStart because the dialog window exists by then; the width comes from
                // a dimension and the height wraps the content.
                setLayout(
                    width,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogTextBinding.inflate(inflater, container, false)

        @AttrRes val backgroundAttr = R.attr.colorBG2
        // No window means there is no dialog to style, so the styling below is skipped and only
        // the inflated view is returned.
        if (dialog?.window != null) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Window features must be requested before content is set, which is why this runs
            // here, before the returned view is attached.
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
            binding!!.root.setViewBackground(
                fillColorAttr = backgroundAttr,
                strokeColorAttr = R.attr.colorBG5,
                strokeWidthDimen = R.dimen.thin_stroke_width
            )
            binding!!.root.setBackgroundByAttr(
                fillColorAttr = backgroundAttr,
                radiusDimen = R.dimen.DIALOG_corner_radius
            )
        }

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding!!.apply {
            initUiData(this)
            initListeners(this)
        }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initUiData(binding: DialogTextBinding) {
        val isOwner = assessmentBoardViewModel.isOwner

        // Hosts see finish texts and participants see submit texts; the same layout and the same
        // buttons serve both.
        if(isOwner) {
            binding.title.apply {
                text = getString(R.string.dialog_assessment_end_title_for_host)
            }
            binding.description.apply {
                text = getString(R.string.dialog_assessment_end_description_for_host)
            }
            binding.primaryButton.apply {
                text = getString(R.string.finish)
            }
        } else {
            binding.title.apply {
                text = getString(R.string.dialog_assessment_end_title_for_participant)
            }
            binding.description.apply {
                text = getString(R.string.dialog_assessment_end_description_for_participant)
            }
            binding.primaryButton.apply {
                text = getString(R.string.submit)
            }
        }
    }

    private fun initListeners(binding: DialogTextBinding) {
        binding.primaryButton.setOnClickListener {
            // navigateUp runs right after the coroutine is launched and does not wait for the emit
            // to complete.
            viewLifecycleOwner.lifecycleScope.launch {
                assessmentBoardViewModel.warningDialogPositiveEvent.emit(Unit)
            }
            navigateUp(parentFragmentManager)
        }
        // Closes without emitting, so the board receives no positive event.
        binding.tertiaryButton.setOnClickListener {
            navigateUp(parentFragmentManager)
        }
    }

}
