/*
 * Asks for a group name and, on OK, asks the app's SyncTaskExecutor to create the group with empty
 * lists for the last two arguments. The typed text is saved in onSaveInstanceState and restored in
 * onCreateDialog, so it survives recreation. Once the dialog is shown, a RequiredTextWatcher ties
 * the OK button's enabled state to the text, and the keyboard's Go action clicks OK. Both the
 * Cancel button and a system cancel log the cancel event through onCancel.
 */
package com.zalrorex.liveboard.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.domain.SyncTaskExecutor;
import com.zalrorex.liveboard.text.RequiredTextWatcher;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.KeyboardUtils;

import org.jetbrains.annotations.NotNull;

public class CreateGroupDialog extends DialogFragment {

    public static final String KEY_ENTERED_NAME = "entered_name";

    private EditText mEditText;

    public static CreateGroupDialog newInstance() {
        return new CreateGroupDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout's root is a TextInputLayout. It is inflated without a parent because the
        // AlertDialog provides the container.
        TextInputLayout v = (TextInputLayout) inflater.inflate(R.layout.dialog_rename_dashboard_item, null);
        mEditText = v.getEditText();
        v.setHint(getString(R.string.create_group_dialog_hint));

        // Restores text typed before recreation; on first creation the field starts empty.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(KEY_ENTERED_NAME);
            mEditText.setText(name);
        }

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.create_group)
                .setView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Activity activity = getActivity();

                        if (activity == null) {
                            return;
                        }

                        // Returns early when the fragment has no activity, so nothing is logged or
                        // created then.
                        AnalyticsUtils.logEvent("group_create_ok");
                        KeyboardUtils.hideKeyboard(activity, mEditText);
                        SyncTaskExecutor syncTaskExecutor = SyncTaskExecutor.Companion.getInstance(activity.getApplication());
                        // The name is passed exactly as typed, without trimming.
                        syncTaskExecutor.createGroupAndInvite(mEditText.getText().toString(), java.util.Collections.emptyList(), java.util.Collections.emptyList());
                    }
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    // The negative button only dismisses the dialog, so onCancel is called
                    // directly to log the same event as a back press.
                    onCancel(dialogInterface);
                })
                .setView(v)
                .create();

        // Set up in onShow because the positive button is only available from getButton once the
        // dialog has been created.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                RequiredTextWatcher textWatcher = new RequiredTextWatcher(button);
                mEditText.addTextChangedListener(textWatcher);
                Editable text = mEditText.getText();
                // The watcher reacts only to later edits. This call sets the button for the
                // restored or empty text, so an empty field starts with OK disabled.
                textWatcher.onTextChanged(text, 0, 0, text.length());

                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // Ok button pressed on keyboard:
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            // Go clicks OK only when it is enabled. Returning false otherwise
                            // leaves the action to default handling.
                            if (button.isEnabled()) {
                                button.callOnClick();
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the typed name across recreation; onCreateDialog reads it back under the same key.
        outState.putString(KEY_ENTERED_NAME, mEditText.getText().toString());
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        AnalyticsUtils.logEvent("group_create_cancel");
    }
}
