/*
 * A password field built on InputForm that starts masked in the Barlow Medium font and lets the
 * end icon switch between masked and plain text. updateState maps an optional string resource to a
 * shown message and a form state.
 */
package com.zalrorex.liveboard.widget.redesign.inputform

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.zalrorex.liveboard.R

class PasswordInputForm(
    context: Context,
    attrs: AttributeSet
) : InputForm(
    context = context,
    attrs = attrs
) {

    private var showPassword = false

    init {
        inputField?.inputType =
            InputType.TYPE_CLASS_TEXT +
                    InputType.TYPE_TEXT_VARIATION_PASSWORD

        inputField?.typeface =
            ResourcesCompat.getFont(context, R.font.barlow_medium)

        setEndIconPasswordListener()
    }

    /**
     * showPassword holds the state before the tap. False switches to plain text with the open eye;
     * true returns to the masked variation with the closed eye. The font is reapplied because
     * changing inputType can reset the typeface, and the cursor is moved back to the end.
     */
    private fun setEndIconPasswordListener() =
        endIcon?.setOnClickListener {
            inputField?.apply {
                (if (showPassword) {
                    setEndIcon(R.drawable.ic_eye_close)
                    InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                else {
                    setEndIcon(R.drawable.ic_eye_open)
                    InputType.TYPE_CLASS_TEXT
                }).let {
                    inputType = it
                    typeface = ResourcesCompat.getFont(context, R.font.barlow_medium)
                }
                setSelection(text.length)
                showPassword = !showPassword
            }
        }

    /**
     * A null resource hides the extra message and sets state 3; any other resource shows its
     * string and sets state 5.
     */
    fun updateState(@StringRes resource: Int?) {
        if (resource == null) {
            hideAdditionalInfo()
            setState(3)
        } else {
            setAdditionalInfo(context.getString(resource))
            setState(5)
        }
    }


}
