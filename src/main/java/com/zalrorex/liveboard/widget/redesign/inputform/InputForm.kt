/*
 * A themed text-input widget that inflates its own layout and styles a title, an input field,
 * start and end icons, a helper-text line and a character counter. Construction reads the XML
 * attributes in a fixed order: type, then size, then icons, text and limits, then the color scheme
 * and the starting state. After that, every visual change goes through setState, which resets the
 * baseline colors and then applies the colors for one of six states. A focus listener moves the
 * form between FOCUSED, ACTIVE and EMPTY, while setError switches it into or out of ERROR.
 */
package com.zalrorex.liveboard.widget.redesign.inputform

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.onActionListener
import com.zalrorex.liveboard.util.pixelToSp
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setIconColor
import com.zalrorex.liveboard.util.setStroke
import com.zalrorex.liveboard.util.setStrokeByAttr
import com.zalrorex.liveboard.util.showKeyboard

open class InputForm (context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    companion object {
        /**
         * State codes accepted by setState and read from the formState attribute; formState holds
         * one of these.
         */
        const val DISABLE = 0
        const val EMPTY = 1
        const val FOCUSED = 2
        const val ACTIVE = 3
        const val SUCCESS = 4
        const val ERROR = 5

        // TYPE
        private const val FILLED = 0
        private const val OUTLINE = 1

        // SIZE
        private const val XS = 0
        private const val S = 1
        private const val M = 2
        private const val L = 3
    }

    var activity: Activity? = null
    set(value) {
        field = value
    }

    /**
     * Holds a dimension resource id, not pixels; it stays null until setSizes runs
     * setCornerRadius, and is then passed to every background repaint.
     */
    private var inputCornerRadius: Int? = null
    private var title: TextView? = null
    private var titleIcon: ImageView? = null
    var inputField: EditText? = null
    private var inputContainer: ConstraintLayout? = null
    private var additionalInfo: TextView? = null
    private var characterCounter: TextView? = null
    private var startIcon: ImageView? = null
    protected var endIcon: ImageView? = null
    private var endIconContainer: FrameLayout? = null
    /**
     * Pixel width of the container stroke, chosen by setSizes; it stays 0 if formSize matches none
     * of the four sizes.
     */
    private var strokeWidth: Int = 0
    private var colorScheme = ColorScheme()
    /**
     * Both stay -1 until init reads the attributes, so code running before then matches no type or
     * state branch.
     */
    private var type = -1
    private var formState = -1


    init {
        val view = LayoutInflater.from(context).inflate(R.layout.form_layout, this)

        title = view.findViewById(R.id.form_title)
        titleIcon = view.findViewById(R.id.title_icon)
        inputField = view.findViewById(R.id.input_field)
        inputContainer = view.findViewById(R.id.input_container)
        additionalInfo = view.findViewById(R.id.additional_info)
        characterCounter = view.findViewById(R.id.character_count)
        startIcon = view.findViewById(R.id.start_icon)
        endIcon = view.findViewById(R.id.end_icon)
        endIconContainer = view.findViewById(R.id.end_icon_container)

        inputField?.includeFontPadding = false
        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.InputForm,
            0,
            0
        )
        try {
            // The type must be stored before the background call, because setOutTextColors later
            // reads this field. At this call formState is still -1, so a FILLED form starts on
            // colorBG4, and the corner radius is still null because setSizes runs next.
            type = attributes.getInt(R.styleable.InputForm_type, FILLED)
            setBackgroundColorByType(type)

            // M is the default size when formSize is absent.
            setSizes(attributes.getInt(R.styleable.InputForm_formSize, M))

            val fieldEndIcon = attributes.getDrawable(R.styleable.InputForm_endIcon)
            fieldEndIcon?.let { icon ->
                setEndIcon(icon)
            }

            val fieldStartIcon = attributes.getDrawable(R.styleable.InputForm_startIcon)
            fieldStartIcon?.let { icon ->
                setStartIcon(icon)
            }

            val titleText = attributes.getString(R.styleable.InputForm_title)
            titleText?.let {
                setTitle(it)
            }
            setImeOption(attributes.getInt(R.styleable.InputForm_android_imeOptions, 1))
            // A missing characterCounter attribute falls back to a 1000-character limit.
            setMaxCharacter(attributes.getString(R.styleable.InputForm_characterCounter)?.toInt() ?: 1000)
            setHintText(attributes.getString(R.styleable.InputForm_hintText) ?: "")
            inputField?.setTextColor(context.getColorFromAttribute(R.attr.colorT8))
            // The scheme must be loaded before setState, because the EMPTY, FOCUSED and ACTIVE
            // branches read its colors.
            colorScheme = getCurrentColorScheme(attributes, context, R.styleable.InputForm_keyColor)
            // The form starts FOCUSED unless the formState attribute gives another code.
            formState = attributes.getInt(R.styleable.InputForm_formState, FOCUSED)
            setState(formState)
            setListeners()
        }
        finally {
            // The typed array is recycled in finally, so it is released even if an attribute read
            // throws.
            attributes.recycle()
            invalidate()
        }
        setFocusListener()

    }

    private fun setListeners() {
        // Installs a click handler that does nothing. A later setEndIconListener call replaces it,
        // because a view keeps only one click listener.
        setEndIconListener(null)
    }

    /**
     * Despite its name, this registers a callback: each editor action on the field forwards its
     * action id to onClick.
     */
    fun getActionListener(onClick: (Int) -> Unit) {
        inputField?.let {
            it.onActionListener { actionId ->
                onClick(actionId)
            }
        }
    }

    fun setEndIconListener(onClick: (() -> Unit)?) {
        endIconContainer?.setOnClickListener {
            onClick?.invoke()
        }
    }

    private fun setFocusListener() {
        // Each focus change rewrites formState from the current text and then reapplies colors
        // through setState.
        inputField?.setOnFocusChangeListener { _, focused ->
            when (formState) {
                // Success and error states are kept while focus changes
                ERROR -> {
                }
                SUCCESS -> {
                }
                else -> {
                    if (focused) {
                        showKeyboard()
                        formState = FOCUSED
                    }
                    else {
                        // Leaving the field with text such as "ab" gives ACTIVE, which also hides
                        // the keyboard and the helper text; leaving it empty gives EMPTY.
                        formState = if (inputField?.text?.isNotEmpty() == true)
                            ACTIVE else EMPTY
                    }
                    setState(formState)
                }
            }
        }

        // A tap anywhere on the layout, outside the field, also opens the keyboard.
        setOnClickListener { showKeyboard() }
    }

    private fun setSizes(size: Int) {

        // TextView.textSize takes sp, so pixel dimensions are converted first; helper and counter
        // text use P6 at every size.
        additionalInfo?.textSize = pixelToSp(
            getDimenValue(context, R.dimen.P6).toFloat(),
            context
        )

        characterCounter?.textSize = pixelToSp(
            getDimenValue(context, R.dimen.P6).toFloat(),
            context
        )
        // XS and S use the thin stroke, M and L the thick one; an unknown size changes nothing,
        // leaving strokeWidth 0 and the layout's default dimensions.
        when (size)  {
            XS -> {
                strokeWidth = getDimenValue(context, R.dimen.thin_stroke_width)
                setFormMeasurement(
                    R.dimen.FORM_XS_info_icon,
                    R.dimen.FORM_XS_inputs_icon_size,
                    R.dimen.P5,
                    R.dimen.P5,
                    R.dimen.FORM_XS_input_field_radius,
                    R.dimen.FORM_XS_input_field_vertical_padding
                )
            }
            S -> {
                strokeWidth = getDimenValue(context, R.dimen.thin_stroke_width)
                setFormMeasurement(
                    R.dimen.FORM_S_info_icon,
                    R.dimen.FORM_S_inputs_icon_size,
                    R.dimen.P5,
                    R.dimen.P4,
                    R.dimen.FORM_S_input_field_radius,
                    R.dimen.FORM_S_input_field_vertical_padding
                )
            }
            M -> {
                strokeWidth = getDimenValue(context, R.dimen.thick_stroke_width)
                setFormMeasurement(
                    R.dimen.FORM_M_info_icon,
                    R.dimen.FORM_M_inputs_icon_size,
                    R.dimen.P4,
                    R.dimen.P3,
                    R.dimen.FORM_M_input_field_radius,
                    R.dimen.FORM_M_input_field_vertical_padding
                )
            }
            L -> {
                strokeWidth = getDimenValue(context, R.dimen.thick_stroke_width)
                setFormMeasurement(
                    R.dimen.FORM_L_info_icon,
                    R.dimen.FORM_L_inputs_icon_size,
                    R.dimen.P4,
                    R.dimen.P3,
                    R.dimen.FORM_L_input_field_radius,
                    R.dimen.FORM_L_input_field_vertical_padding
                )
            }
            else -> {}
        }
    }

    /**
     * Every argument is a dimension resource id, not a value; each is resolved with getDimenValue
     * before use.
     */
    private fun setFormMeasurement(
        infoSize: Int,
        inputSize: Int,
        titleTextSize: Int,
        inputTextSize: Int,
        cornerRadius: Int,
        verticalPadding: Int
    )
    {
        // The icons' existing layout params are edited in place; this runs during construction,
        // before the first layout pass.
        titleIcon?.layoutParams?.height = getDimenValue(context, infoSize)
        titleIcon?.layoutParams?.width = getDimenValue(context, infoSize)
        startIcon?.layoutParams?.width = getDimenValue(context, inputSize)
        startIcon?.layoutParams?.height = getDimenValue(context, inputSize)
        endIcon?.layoutParams?.width = getDimenValue(context, inputSize)
        endIcon?.layoutParams?.height = getDimenValue(context, inputSize)
        // Only vertical padding is set, and horizontal padding is forced to 0.
        inputField?.setPadding(
            0,
            getDimenValue(context, verticalPadding),
            0,
            getDimenValue(context, verticalPadding)
        )
        title?.textSize = pixelToSp(
            getDimenValue(context, titleTextSize).toFloat(),
            context
        )
        inputField?.textSize = pixelToSp(
            getDimenValue(context, inputTextSize).toFloat(),
            context
        )
        inputContainer?.let { container ->
            setCornerRadius(container, cornerRadius)
        }
    }

    /**
     * For FILLED, the shade depends on focus: colorBG5 while FOCUSED, colorBG4 in every other
     * state. OUTLINE gets a transparent background, and its look comes from the stroke.
     */
    private fun setBackgroundColorByType(type: Int) {
        when (type) {
            FILLED -> {
                if (formState == FOCUSED) {
                    inputContainer?.setBackgroundByAttr(R.attr.colorBG5, inputCornerRadius)
                }
                else {
                    inputContainer?.setBackgroundByAttr(R.attr.colorBG4, inputCornerRadius)
                }
            }
            OUTLINE -> {
                inputContainer?.setBackgroundByAttr(R.attr.colorTransparent, inputCornerRadius)
            }
        }
    }

    fun setState(state: Int) {
        // Leaving DISABLE enables the field again.
        if (formState == DISABLE && state != DISABLE) {
            inputField?.isEnabled = true
        }
        // formState must be updated before setOutTextColors, which uses it to choose between
        // repainting the background and drawing a stroke.
        this.formState = state
        // Baseline colors are reset on every call, so the dimmed colors set by DISABLE do not
        // carry over into other states.
        titleIcon?.setColorFilter(context.getColorFromAttribute(R.attr.colorT6), PorterDuff.Mode.SRC_IN)
        this.endIcon?.setIconColor(R.attr.colorT8)
        inputField?.setHintTextColor(context.getColorFromAttribute(R.attr.colorT6))

        when (state) {
            DISABLE -> {
                inputField?.isEnabled = false
                // Arguments in order: title, helper text, counter, outline, start icon, end icon.
                // Most are theme attributes; the start-icon value is passed to setIconColor
                // unchanged.
                setOutTextColors(
                    R.attr.colorT3,
                    R.attr.colorT3,
                    R.attr.colorT3,
                    R.attr.colorBG5,
                    context.getColorFromAttribute(R.attr.colorT3),
                    R.attr.colorT3)
                inputField?.setHintTextColor(context.getColorFromAttribute(R.attr.colorT3))
                titleIcon?.setIconColor(context.getColorFromAttribute(R.attr.colorT3))
            }
            EMPTY -> {
                setOutTextColors(
                R.attr.colorT8,
                R.attr.colorT3,
                R.attr.colorT3,
                R.attr.colorBG6,
                colorScheme.color50,
                R.attr.colorT6)
            }
            FOCUSED -> {
                // An OUTLINE form gets a stroke in the scheme's color50 here, drawn with setStroke
                // after setOutTextColors has drawn its own stroke.
                if (type == OUTLINE) {
                    setOutTextColors(
                        R.attr.colorT8,
                        R.attr.colorT3,
                        R.attr.colorT3,
                        colorScheme.color50,
                        colorScheme.colorPrimary,
                        R.attr.colorT8
                    )
                    inputContainer?.setStroke(colorScheme.color50, strokeWidth)
                }
                // A FILLED form in FOCUSED is repainted by setOutTextColors with colorBG5, so the
                // outline argument is not used.
                if (type == FILLED) {
                    setOutTextColors(
                        R.attr.colorT8,
                        R.attr.colorT3,
                        R.attr.colorT3,
                        R.attr.colorBG6,
                        colorScheme.colorPrimary,
                        R.attr.colorT8
                    )
                }
            }
            ACTIVE -> {
                setOutTextColors(
                    R.attr.colorT8,
                    R.attr.colorT3,
                    R.attr.colorT3,
                    R.attr.colorBG6,
                    colorScheme.colorPrimary,
                    R.attr.colorT8
                )
                // ACTIVE is the state reached when unfocused with text, so the keyboard and helper
                // text are dismissed.
                hideKeyboard()
                hideAdditionalInfo()
            }
            SUCCESS -> {
                setOutTextColors(
                    R.attr.colorT8,
                    R.attr.colorSuccess100,
                    R.attr.colorSuccess100,
                    R.attr.colorSuccess100,
                    R.attr.colorSuccess100,
                    R.attr.colorT8
                )
                // This overrides the start-icon color applied inside setOutTextColors.
                startIcon?.setIconColor(context.getColorFromAttribute(R.attr.colorSuccess100))
            }
            ERROR -> {
                setOutTextColors(
                    R.attr.colorT8,
                    R.attr.colorError100,
                    R.attr.colorError100,
                    R.attr.colorError100,
                    R.attr.colorError100,
                    R.attr.colorT8
                )
                startIcon?.setIconColor(context.getColorFromAttribute(R.attr.colorError100))
                // ERROR brings up the keyboard so the user can correct the input right away. The
                // focus listener leaves ERROR and SUCCESS in place, so only setState or setError
                // leaves them.
                showKeyboard()
            }
        }
    }

    fun hideAdditionalInfo() {
        // GONE removes the view from layout, so the rows below it move up instead of keeping a
        // blank gap.
        additionalInfo?.visibility = GONE
    }

    fun hideCharacterCounter() {
        characterCounter?.visibility = GONE
    }

    fun hideEndIcon() {
        endIconContainer?.visibility = GONE
    }

    fun hideStartIcon() {
        startIcon?.visibility = GONE
    }

    fun hideTitle() {
        title?.visibility = GONE
    }

    fun hideTitleIcon() {
        titleIcon?.visibility = GONE
    }

    fun showAdditionalInfo() {
        additionalInfo?.visibility = VISIBLE
    }

    fun showCharacterCounter() {
        characterCounter?.visibility = VISIBLE
    }

    fun showEndIcon() {
        endIconContainer?.visibility = VISIBLE
    }

    fun showStartIcon() {
        startIcon?.visibility = VISIBLE
    }

    fun showTitle() {
        title?.visibility = VISIBLE
    }

    /**
     * The background is repainted only for a FILLED form outside SUCCESS and ERROR. An OUTLINE
     * form, or any form in SUCCESS or ERROR, gets a stroke of outlineColor at strokeWidth, so a
     * FILLED form in ERROR shows a red stroke over its fill.
     */
    private fun setOutTextColors(
        titleTextColor: Int,
        additionalInfoTextColor: Int,
        characterCounterTextColor: Int,
        outlineColor: Int,
        startIconColor: Int,
        endIconColor: Int
    ) {
        title?.setTextColor(context.getColorFromAttribute(titleTextColor))
        additionalInfo?.setTextColor(
            context.getColorFromAttribute(additionalInfoTextColor)
        )
        characterCounter?.setTextColor(
            context.getColorFromAttribute(characterCounterTextColor)
        )
        startIcon?.setIconColor(startIconColor)
        endIcon?.setIconColor(context.getColorFromAttribute(endIconColor))
        if (type != OUTLINE && formState != SUCCESS && formState != ERROR) {
            setBackgroundColorByType(type)
        }
        else {
            inputContainer?.setStrokeByAttr(outlineColor, strokeWidth)
        }
    }

    fun setText(text: String) {
        inputField?.setText(text)
    }

    fun getText() : String {
        // Returns an empty string when the field is missing or holds no text, never null.
        return inputField?.text?.toString() ?: ""
    }

    fun setHintText(text: String) {
        inputField?.hint = text
    }


    fun setMaxCharacter(maxCharacter: Int) {
        // Appends a LengthFilter to the field's current filter array instead of replacing it. A
        // call with 20 after the init call with 1000 leaves both in the array, so input stops at
        // 20.
        inputField?.filters = inputField
            ?.filters
            ?.plus(InputFilter.LengthFilter(maxCharacter))
    }

    fun setImeOption(flags: Int) {
        // Replaces the whole imeOptions value, so any flags set on the field in the layout are
        // dropped.
        inputField?.imeOptions = flags
    }

    fun setInputType(type: Int) {
        // Sets the EditText's input type, not the form's FILLED/OUTLINE type field.
        inputField?.inputType = type
    }

    fun setTitle(title: String) {
        // Each text and icon setter makes its view visible first, so a view hidden earlier
        // reappears when it gets new content.
        showTitle()
        this.title?.text = title
    }

    fun setAdditionalInfo(additionalInfo: String) {
        showAdditionalInfo()
        this.additionalInfo?.text = additionalInfo
    }

    fun setCharacterCounter(count: String) {
        showCharacterCounter()
        characterCounter?.text = count
    }

    fun setStartIcon(iconId: Int) {
        showStartIcon()
        startIcon?.setImageResource(iconId)
    }

    fun setStartIcon(icon: Drawable) {
        showStartIcon()
        startIcon?.setImageDrawable(icon)
    }

    fun setEndIcon(iconId: Int) {
        showEndIcon()
        endIcon?.setImageResource(iconId)
    }

    fun setEndIcon(icon: Drawable) {
        showEndIcon()
        endIcon?.setImageDrawable(icon)
    }

    fun setInputEnabled(enable: Boolean) {
        // Changes only the field's enabled flag, not formState, so the colors stay as they are;
        // use setState(DISABLE) for the dimmed look.
        inputField?.isEnabled = enable
    }

    /**
     * Ellipsizing takes effect only on a single line, so the field is switched to single-line mode
     * here.
     */
    fun setInputEllipsize(ellipsize: TextUtils.TruncateAt) {
        inputField?.ellipsize = ellipsize
        inputField?.isSingleLine = true
    }

    /**
     * A non-null resource shows that message as helper text and enters ERROR. Null hides the
     * helper text and returns to FOCUSED, whatever the focus, which is the only way shown here to
     * leave ERROR apart from setState.
     */
    fun setError(@StringRes errorResource: Int?) {
        errorResource?.let {
            val errorMessage = context.getString(it)
            setAdditionalInfo(errorMessage)
            setState(ERROR)
        }
        ?: run {
            hideAdditionalInfo()
            setState(FOCUSED)
        }
    }

    private fun setCornerRadius(container: ConstraintLayout, radius: Int) {
        // Stores the resource id for later background repaints. The current drawable is rounded at
        // once only if it is a GradientDrawable; any other background is left as it is.
        this.inputCornerRadius = radius
        val gradientDrawable = container.background as? GradientDrawable
        gradientDrawable?.cornerRadius = container.resources.getDimension(radius)
    }
}
