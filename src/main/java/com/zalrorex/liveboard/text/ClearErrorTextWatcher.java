package com.zalrorex.liveboard.text;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Clears the layout's error as soon as the user edits its text.
 */
public class ClearErrorTextWatcher extends SimpleTextWatcher {

    private final TextInputLayout mInputLayout;

    public ClearErrorTextWatcher(TextInputLayout inputLayout) {
        mInputLayout = inputLayout;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mInputLayout != null && mInputLayout.getError() != null) {
            mInputLayout.setError(null);
        }
    }
}
