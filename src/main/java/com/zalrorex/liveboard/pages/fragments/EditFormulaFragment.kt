/*
 * Hosts a LaTeX formula editor that renders a live SVG preview as the user types, lets them pick a
 * color and hands the trimmed formula and color to a Listener on apply. Input comes from either an
 * in-layout formula keyboard view or the system soft keyboard. The `keyboard` and `keyboardOpen`
 * fields record which one is active, and every open, close and toggle path keeps them in step. A
 * KeyboardInterceptListener observer reports system keyboard height and state changes, which
 * switch the mode and shift the dialog box so it stays above the keyboard. Above API 29 the
 * fragment is a full-screen dialog; otherwise it is added into a container view, and some offset
 * logic runs only in that case.
 */
package com.zalrorex.liveboard.pages.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.colors.ColorAdapter
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentEditFormulaBinding
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.LatexToSVGService
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.KeyboardInterceptListener
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getDisplayHeight
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.showKeyboard

import java.util.regex.Pattern
import kotlin.math.min

class EditFormulaFragment : DialogFragment() {

    /**
     * Set in onCreateView; most uses go through safe calls, so they do nothing before the view
     * exists.
     */
    var binding: FragmentEditFormulaBinding? = null

    private lateinit var converterService: LatexToSVGService

    /**
     * Set in onAttach from the parent fragment or host context, and cleared in onDetach.
     */
    private var listener: Listener? = null
    /**
     * Pixel bounds for the preview height, computed in onCreate from 80dp and 120dp;
     * updateFormulaPreview clamps into this range.
     */
    internal var previewMinHeight = 0
        private set
    internal var previewMaxHeight = 0
        private set

    /**
     * Last chosen input mode, kept even while no keyboard is shown, so openKeyboard reopens the
     * same kind.
     */
    private var keyboard = Keyboard.FORMULA
    private var colorsAdapter: ColorAdapter? = null
    private var formulaColor = Color.BLACK
    /**
     * True while either keyboard is shown; it decides what outside taps do and whether the toggle
     * button is visible.
     */
    private var keyboardOpen = false

    private var keyboardInterceptListener: KeyboardInterceptListener? = null
    /**
     * Last system keyboard height, stored only on API 29 and below and used by
     * updateDialogBoxPosition there.
     */
    private var defaultKeyboardOverlappedHeight = 0

    private enum class Keyboard {
        FORMULA, DEFAULT
    }

    interface Listener {
        fun onApplyFormula(formula: String, color: Int)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The `as` cast throws ClassCastException if neither the parent fragment nor the context
        // implements Listener, so the host must implement it.
        listener = (if (parentFragment != null) parentFragment else context) as Listener
        // keyboardObserver is a property initialized during construction, so it already exists
        // when attached here.
        keyboardInterceptListener = KeyboardInterceptListener(requireActivity()).apply {
            observer = keyboardObserver
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Same API threshold as show(): above 29 the fragment is shown as a full-screen dialog.
        if (Build.VERSION.SDK_INT > 29) {
            setStyle(STYLE_NORMAL, R.style.Theme_App_Dialog_FullScreen)
        }

        converterService = LatexToSVGService.getInstance(requireActivity().application)
        previewMinHeight = 80f.dpToPixel(requireContext())
        previewMaxHeight = 120f.dpToPixel(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentEditFormulaBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // On recreation only the color is restored from the bundle; arguments are read only on
        // first creation.
        if (savedInstanceState != null) {
            setActionColor(savedInstanceState.getInt(STATE_SELECTED_COLOR))
        } else {
            // The text is set before initFormulaEditor registers its TextWatcher, so the preview
            // has to be refreshed explicitly here.
            requireArguments().run {
                val color = getInt(ARG_COLOR)
                setActionColor(color)
                val formula = getString(ARG_FORMULA)
                binding?.formulaEditor?.setText(formula)
                updateFormulaPreview()
            }
        }

        binding?.run {
            commandsText.movementMethod = LinkMovementMethod.getInstance()
            examplesText.movementMethod = LinkMovementMethod.getInstance()

            initColorList(requireContext())

            toggleButton.setOnClickListener {
                toggleKeyboard()
            }
            applyButton.setOnClickListener {
                // Applying is ignored while an error is visible, or when the layout has no
                // errorMsg view.
                if (errorMsg == null || errorMsg.visibility == View.VISIBLE) {
                    return@setOnClickListener
                }

                // A formula that is empty after trimming reaches showError(null), which shows the
                // "formula required" message.
                getMappedInputText().also { path ->
                    if (path.isEmpty()) {
                        showError(null)
                        return@setOnClickListener
                    }
                    AnalyticsUtils.logEvent("formula_done")
                    MixpanelService.logEvent("Insert Formula")
                    listener?.onApplyFormula(path, formulaColor)
                    closeFragment()
                }
            }
            toolbar?.setNavigationOnClickListener {
                cancel()
            }

            // With a dialogBox, a tap outside it closes the keyboard or, if none is open, cancels;
            // a tap on the box only closes the keyboard. Without a dialogBox, root taps only close
            // the keyboard.
            dialogBox?.run {
                rootLayout.setOnClickListener {
                    if (keyboardOpen) {
                        closeKeyboard()
                    } else {
                        cancel()
                    }
                }
                setOnClickListener {
                    if (keyboardOpen) {
                        closeKeyboard()
                    }
                }
            } ?: run {
                rootLayout.setOnClickListener {
                    if (keyboardOpen) {
                        closeKeyboard()
                    }
                }
            }

            initFormulaEditor()
            // Focusing the editor therefore never raises the system keyboard by itself; only
            // openSystemKeyboard shows it.
            formulaEditor.showSoftInputOnFocus = false

            openKeyboard()
        }
    }

    override fun onResume() {
        super.onResume()
        // Tracking starts in a posted runnable, and RESUMED is checked again because onPause may
        // run before the runnable does.
        binding?.rootLayout?.post {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                keyboardInterceptListener?.startTracking()
            }
        }
        binding?.run {
            // Position is recomputed after layout so the box clears the formula keyboard.
            if (keyboard == Keyboard.FORMULA) {
                dialogBox?.post {
                    updateDialogBoxPosition()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        keyboardInterceptListener!!.stopTracking()
    }

    /**
     * Reacts to system keyboard events. Opening switches the mode to DEFAULT, and closing brings
     * back the formula keyboard unless keyboardOpen was cleared first.
     */
    private val keyboardObserver = object : KeyboardInterceptListener.Observer {
        private var isDefaultKeyboardOpen = false
        override fun onKeyboardHeightChanged(height: Int) {
            // On API 29 and below the toggle button is lifted by the keyboard height while the
            // system keyboard is open, so it stays visible above it.
            if (Build.VERSION.SDK_INT <= 29) {
                defaultKeyboardOverlappedHeight = height
                if (height > 0 && isDefaultKeyboardOpen) {
                    binding?.toggleButton?.translationY = -height.toFloat()
                } else {
                    binding?.toggleButton?.translationY = 0f
                }
            }
            updateDialogBoxPosition()
        }

        override fun onKeyboardStateChanged(open: Boolean) {
            isDefaultKeyboardOpen = open
            if (open) {
                closeFormulaKeyboard()
                keyboardOpen = true
                keyboard = Keyboard.DEFAULT
                updateToggleButtonIcon()
            } else {
                // closeKeyboard clears keyboardOpen before hiding, so a deliberate close does not
                // reopen the formula keyboard here.
                if (keyboardOpen) {
                    openFormulaKeyboard()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the color is saved; the formula stays in the editor view.
        outState.putInt(STATE_SELECTED_COLOR, formulaColor)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hideKeyboard()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        keyboardInterceptListener = null
    }

    /**
     * Entry point for an outside caller, such as the color picker: it updates the adapter's picker
     * swatch and then applies the color.
     */
    fun setColor(color: Int) {
        colorsAdapter?.setColorPickerColor(color)
        setActionColor(color)
    }

    private fun initColorList(context: Context) = binding?.run {
        colorsList.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
        // Colors come from the marker_color_group array. Selecting one applies it, and the picker
        // entry opens ColorPickerDialog with 4 and the current color.
        colorsAdapter = ColorAdapter(context, context.resources.getIntArray(R.array.marker_color_group), true, object : ColorAdapter.OnColorSelectListener {
                override fun onColorSelect(color: Int) {
                    setActionColor(color)
                }

                override fun showColorPicker() {
                    val fragmentManager = parentFragmentManager
                    this@EditFormulaFragment
                        .navigate(
                            R.id.board_fragment_container,
                            ColorPickerDialog.newInstance(4, formulaColor),
                            fragmentManager,
                            true
                        )
                }
            }).apply { updateSelectedColor(formulaColor) }.also { adapter ->
            colorsList.adapter = adapter
        }
    }
    
    /**
     * Stores the color, persists it in settings and styles the SVG through CSS.
     */
    private fun setActionColor(color: Int) {
        formulaColor = color
        SettingsPreferencesFactory.settings.formulaColor = color
        // Masking drops alpha: Color.RED 0xFFFF0000 becomes "#FF0000".
        val colorHex = String.format("#%06X", color and 0xffffff)
        val style = "svg { color: $colorHex; }"
        binding?.formulaView?.setCSS(style)
    }

    private fun initFormulaEditor() = binding?.apply {
        formulaEditor.run {
            setOnClickListener {
                if (!keyboardOpen) {
                    openKeyboard()
                }
            }

            // The editor's input connection is handed to the formula keyboard, so its keys edit
            // the same text as typing does.
            val connection =
                onCreateInputConnection(EditorInfo())
            formulaKeyboard.inputConnection = connection
        }
        formulaEditor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Every text change triggers a new preview conversion.
            override fun afterTextChanged(s: Editable?) {
                updateFormulaPreview()
            }
        })
    }

    /**
     * Moves the dialog box up so it sits above whichever keyboard is open, and resets it when none
     * is.
     */
    private fun updateDialogBoxPosition() = binding?.run {
        dialogBox?.run {
            if (!keyboardOpen) {
                translationY = 0f
                return@run
            }
            if (keyboard == Keyboard.DEFAULT) {
                val globalVisibleRect = Rect()
                getGlobalVisibleRect(globalVisibleRect)
                val displayHeight = getDisplayHeight(context)
                if (Build.VERSION.SDK_INT <= 29) {
                    // Removing the current translation gives the untranslated rect, so repeated
                    // calls don't accumulate. Example: display 2000, keyboard 800, limit 1200, box
                    // 900 to 1400 gives min(900, 200), so translationY is -200.
                    globalVisibleRect.offset(0, -translationY.toInt())
                    if (globalVisibleRect.bottom > displayHeight - defaultKeyboardOverlappedHeight) {
                        // Capping at top keeps the box from being pushed above the screen edge.
                        translationY = -min(globalVisibleRect.top, globalVisibleRect.bottom - (displayHeight - defaultKeyboardOverlappedHeight)).toFloat()
                    } else {
                        translationY = 0f
                    }
                } else {
                    translationY = 0f
                }
            } else {
                formulaKeyboard?.let { keyboardView ->
                    if (bottom > keyboardView.top) {
                        translationY = -min(top, bottom - keyboardView.top).toFloat()
                    } else {
                        translationY = 0f
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateToggleButtonIcon() = binding?.run {
        // The label names the mode the button switches to, and the button is hidden while no
        // keyboard is open.
        if (keyboard == Keyboard.DEFAULT) {
            toggleButton.text = "\u222e"
        } else {
            toggleButton.text = "Aa"
        }
        toggleButton.visibility = if (keyboardOpen) View.VISIBLE else View.GONE
    }

    private fun updateFormulaPreview() = binding?.run {
        getMappedInputText().also { path ->
            if (path.lastOrNull() == '\\') {
                showError("Invalid LaTeX syntax: \\")
                return@run
            }
            // Conversion result arrives in a callback with either an SVG or an error message.
            converterService.convertToSvgObj(path) { svg, error ->
                if (svg != null) {
                    formulaView.apply {
                        setSVG(svg)
                        // Height is twice the document height in dp, clamped. Example: height 30
                        // at density 2 is 120px, which is not above the 160px minimum, so the
                        // preview is 160px.
                        var desiredHeight = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            svg.documentHeight * 2f,
                            resources.displayMetrics
                        ).toInt()

                        desiredHeight =
                            if (desiredHeight > previewMinHeight) min(desiredHeight, previewMaxHeight) else previewMinHeight

                        // Layout params are reassigned only on a real change, avoiding needless
                        // relayout.
                        if (height != desiredHeight) {
                            layoutParams = layoutParams.also {
                                it.height = desiredHeight
                            }
                        }
                    }
                    hideError()
                } else {
                    showError(error)
                }
            }
        }
    }

    // Trims the input; trailing whitespace after "\ " collapses to a single space so the escaped space survives.
    private fun getMappedInputText(): String = binding?.run {
        // Examples: "  a  " becomes "a", and "a\ \n" becomes "a\ " with one space. With no binding
        // or text the result is "".
        formulaEditor?.text?.toString()
            ?.replaceFirst("^\\s+".toRegex(), "")?.let { result ->
                Pattern.compile("\\\\ \\s*$").matcher(result).let {
                    if (it.find()) result.replaceFirst("\\s+$".toRegex(), " ") else result.replaceFirst("\\s+$".toRegex(), "")
                }
            }
    } ?: ""

    /**
     * While a keyboard is open it swaps to the other kind; otherwise it reopens the last used
     * kind.
     */
    private fun toggleKeyboard() {
        view ?: return
        if (keyboardOpen) {
            if (keyboard == Keyboard.DEFAULT) {
                if (Build.VERSION.SDK_INT <= 29) {
                    // Drops the API 29 lift, since the system keyboard is about to hide.
                    binding?.toggleButton?.translationY = 0f
                }
                this@EditFormulaFragment.hideKeyboard()
                openFormulaKeyboard()
            } else {
                closeFormulaKeyboard()
                openSystemKeyboard()
            }
        } else {
            openKeyboard()
        }
    }

    private fun closeKeyboard() {
        // Cleared first so the observer's closed callback sees false; the mode itself is kept for
        // the next openKeyboard.
        keyboardOpen = false
        if (keyboard == Keyboard.DEFAULT) {
            this@EditFormulaFragment.hideKeyboard()
        } else {
            closeFormulaKeyboard()
        }
        updateToggleButtonIcon()
    }

    private fun openKeyboard() {
        if (keyboard == Keyboard.FORMULA) {
            openFormulaKeyboard()
        } else {
            openSystemKeyboard()
        }
    }

    /**
     * Sets the state before showing, so the toggle label already reflects system mode.
     */
    private fun openSystemKeyboard() {
        binding?.formulaEditor?.run {
            keyboard = Keyboard.DEFAULT
            keyboardOpen = true
            updateToggleButtonIcon()
            showKeyboard(dialog?.window)
        }
    }

    private fun openFormulaKeyboard() = binding?.run {
        view ?: return@run
        keyboard = Keyboard.FORMULA
        keyboardOpen = true
        updateToggleButtonIcon()
        formulaEditor.requestFocus()
        // Visibility is set in a posted runnable, after the focus request has been processed.
        formulaKeyboard.post {
            formulaKeyboard.visibility = View.VISIBLE
        }
    }

    private fun closeFormulaKeyboard() {
        view ?: return
        binding?.formulaKeyboard?.visibility = View.GONE
    }

    /**
     * Maps converter messages to localized strings. The two symbol cases pass the text after the
     * prefix including its leading space, so "Misplaced &" passes " &".
     */
    internal fun showError(error: String?) {
        activity?.also {
            val msg =
                if (error == null) {
                    it.getString(R.string.formula_error_formula_required)
                } else if (error.matches("Invalid LaTeX syntax: .+".toRegex())) {
                    // substring(21) starts at the space after "Invalid LaTeX syntax:", which is 21
                    // characters long.
                    it.getString(R.string.formula_error_invalid_latex_symbole, error.substring(21, error.length))
                } else if (error.startsWith("Misplaced ")) {
                    it.getString(R.string.formula_error_invalid_latex_symbole, error.substring(9, error.length))
                } else if (error.startsWith("You can't use ")) {
                    it.getString(R.string.formula_error_invalid_latex)
                } else if ("Formula is required" == error) {
                    it.getString(R.string.formula_error_formula_required)
                } else if ("Extra open brace or missing close brace" == error) {
                    it.getString(R.string.formula_error_missing_close_brace)
                } else if ("Missing close brace" == error) {
                    it.getString(R.string.formula_error_missing_close_brace)
                } else {
                    it.getString(R.string.error_unknown)
                }
            binding?.errorMsg?.text = msg
            binding?.errorMsg?.visibility = View.VISIBLE
        }
    }

    internal fun hideError() {
        binding?.errorMsg?.visibility = View.GONE
    }

    private fun cancel() {
        AnalyticsUtils.logEvent("formula_cancel")
        closeFragment()
    }

    private fun closeFragment() {
        // Removal is done with a transaction in both presentation modes, instead of a dialog
        // dismiss.
        fragmentManager
            ?.beginTransaction()
            ?.remove(this@EditFormulaFragment)
            ?.commit()
    }

    companion object {
        private const val ARG_FORMULA = "arg.formula"
        private const val ARG_COLOR = "arg.color"
        private const val STATE_SELECTED_COLOR = "state.selected_color"

        /**
         * The formula may be null; it then reaches setText as null.
         */
        fun newInstance(formula: String?, color: Int) =
            EditFormulaFragment().apply {
                arguments = Bundle().also { args ->
                    args.putString(ARG_FORMULA, formula)
                    args.putInt(ARG_COLOR, color)
                }
            }

        /**
         * Above API 29 it is shown as a dialog. Otherwise it is added into R.id.rootView, which
         * must exist in the host layout.
         */
        fun show(fragmentManager: FragmentManager, formula: String?, color: Int) {
            if (Build.VERSION.SDK_INT > 29) {
                newInstance(formula, color).show(fragmentManager, EditFormulaFragment::class.simpleName)
            } else {
                fragmentManager.beginTransaction()
                    .add(R.id.rootView, newInstance(formula, color), EditFormulaFragment::class.simpleName)
                    .commit()
            }
        }
    }
}
