/*
 * Asks the user to confirm signing out, using the shared text-dialog layout styled with the ERROR
 * colour scheme. It shows a logout icon, a title, a description, a sign-out primary button and a
 * cancel tertiary button. Confirming forwards to SignOutViewModel, obtained through
 * parentViewModels, and cancelling navigates up. The binding exists only between onCreateView and
 * onDestroyView, and the dialog size is applied in onStart.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogTextBinding
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.pages.extensions.parentViewModels
import com.zalrorex.liveboard.pages.extensions.setDialogSize
import com.zalrorex.liveboard.pages.extensions.setDialogStyle
import com.zalrorex.liveboard.pages.viewModels.SignOutViewModel
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.EnumTypes
import com.zalrorex.liveboard.util.getColorScheme
import com.zalrorex.liveboard.util.setIconColor

class SignOutDialog : DialogFragment() {

    private val viewModel by parentViewModels<SignOutViewModel>()
    private var binding: DialogTextBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogTextBinding.inflate(inflater, container, false)
        // The non-null assertion holds because binding was assigned on the line before.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDialogStyle()
        binding?.also {
            initViews(it)
            initListeners(it)
        }
    }

    override fun onStart() {
        super.onStart()
        // Sizing is applied each time the dialog starts, after its window exists.
        setDialogSize()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun initViews(binding: DialogTextBinding) {
        // The ERROR scheme supplies the icon colour, matching the primary button's key colour.
        val colorScheme = binding.root.context.getColorScheme(EnumTypes.ERROR)

        binding.icon.apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.ic_logout)
            setIconColor(colorScheme.colorPrimary)
        }
        binding.title.setText(R.string.sign_out_dialog_title)
        binding.description.setText(R.string.sign_out_dialog_description)

        binding.primaryButton.apply {
            setText(R.string.sign_out)
            setKeyColor(EnumTypes.ERROR)
        }
        binding.tertiaryButton.setText(R.string.cancel)
    }

    private fun initListeners(binding: DialogTextBinding) {
        binding.primaryButton.setOnClickListener {
            AnalyticsUtils.logEvent("sign_out_ok")
            // The dialog does not dismiss itself here; closing is left to whatever the view model
            // triggers.
            viewModel.onConfirmButtonClick()
        }
        binding.tertiaryButton.setOnClickListener {
            MixpanelService.logEvent("Plan Upgrade Dialog Close Tapped")
            navigateUp()
        }
        // Back press or an outside tap only logs; the dialog framework closes the dialog on its
        // own.
        dialog?.setOnCancelListener {
            MixpanelService.logEvent("Plan Upgrade Dialog Close Tapped")
        }
    }

}
