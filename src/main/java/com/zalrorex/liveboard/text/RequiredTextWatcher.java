package com.zalrorex.liveboard.text;

import android.text.TextUtils;
import android.widget.Button;

/**
 * Enables the button only while the text is not blank
 */
public class RequiredTextWatcher extends SimpleTextWatcher {

    private Button mButton;

    /**
     * The button keeps its current enabled state until the first text change.
     */
    public RequiredTextWatcher(Button button) {
        mButton = button;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Whitespace-only text counts as blank, so the button stays disabled until a non-space
        // character is typed.
        mButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
    }
}
