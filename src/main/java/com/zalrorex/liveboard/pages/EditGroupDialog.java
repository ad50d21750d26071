/*
 * A rename dialog prefilled with a group's current name. It reports the group id and the typed
 * name to a Listener. Text saved in onSaveInstanceState takes priority over the argument name, so
 * edits survive recreation; the id always comes from the arguments. As in the create dialog, a
 * RequiredTextWatcher enables OK only for non-empty text, and the keyboard's Go action clicks OK.
 * The listener is set in onAttach and cleared in onDetach, and the OK handler checks it for null.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import com.zalrorex.liveboard.text.RequiredTextWatcher;
import com.zalrorex.liveboard.util.AnalyticsUtils;

import org.jetbrains.annotations.NotNull;

public class EditGroupDialog extends DialogFragment {

    private static final String ARG_GROUP_ID = "arg.group_id";
    private static final String ARG_GROUP_NAME = "arg.group_name";
    private static final String STATE_ENTERED_NAME = "state.entered_name";

    private EditText mEditText;
    private String mGroupId;

    private Listener mListener;

    public static EditGroupDialog newInstance(@NonNull String groupId, String groupName) {
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        args.putString(ARG_GROUP_NAME, groupName);
        EditGroupDialog dialog = new EditGroupDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Parent fragment first, then context. The cast throws if the chosen object does not
        // implement Listener.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : context);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(R.layout.dialog_rename_dashboard_item, null);
        TextInputLayout inputLayout = (TextInputLayout) root;
        mEditText = inputLayout.getEditText();
        inputLayout.setHint(getString(R.string.create_group_dialog_hint));

        if (savedInstanceState != null) {
            // The "" default means a missing saved value leaves the field empty rather than null.
            String enteredName = savedInstanceState.getString(STATE_ENTERED_NAME, "");
            mEditText.setText(enteredName);
        } else {
            // First showing: prefill with the current name, or empty if none was given.
            mEditText.setText(getArguments().getString(ARG_GROUP_NAME, ""));
        }

        mGroupId = getArguments().getString(ARG_GROUP_ID);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.groups_rename_group)
                .setView(root)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mListener is null after onDetach, so a late click neither logs nor
                        // reports.
                        if (mListener != null) {
                            AnalyticsUtils.logEvent("group_rename_ok");
                            mListener.onEditGroup(mGroupId, mEditText.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, (d, i) -> {
                    // The negative button only dismisses the dialog, so onCancel is called to log
                    // the cancel event.
                    onCancel(d);
                })
                .create();

        // Set up in onShow because the positive button exists only after the dialog has been
        // created.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                RequiredTextWatcher textWatcher = new RequiredTextWatcher(button);
                mEditText.addTextChangedListener(textWatcher);
                Editable text = mEditText.getText();
                // Sets the button's initial state for the prefilled name. A name that is present
                // starts with OK enabled; an empty one starts disabled.
                textWatcher.onTextChanged(text, 0, 0, text.length());

                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // Ok button pressed on keyboard:
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            // Go acts only when OK is enabled; otherwise false leaves the action
                            // to default handling.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_ENTERED_NAME, mEditText.getText().toString());
    }

    @Override
    public void onDetach() {
        // Dropped before detaching so the dialog does not keep a reference to the host after it is
        // gone.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        AnalyticsUtils.logEvent("group_rename_cancel");
    }

    public interface Listener {
        void onEditGroup(@NotNull String id, @NotNull String name);
    }
}
