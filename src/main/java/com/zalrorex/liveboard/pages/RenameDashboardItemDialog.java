/*
 * Shows a rename dialog for a board or a screen recording, given the id, current name and item
 * type ordinal that newInstance puts into its arguments. The item type picks the hint, the title
 * and the analytics event names, and any other ordinal throws when the dialog is built. On
 * confirm, the entered text goes to a Listener that onAttach resolves: the parent fragment if
 * there is one, otherwise the activity. Text typed so far survives recreation through
 * onSaveInstanceState and is restored in place of the original name.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.DashboardAdapter;
import com.zalrorex.liveboard.text.RequiredTextWatcher;
import com.zalrorex.liveboard.util.AnalyticsUtils;

public class RenameDashboardItemDialog extends DialogFragment {
    /**
     * Bundle key for the text in the field, saved in onSaveInstanceState and read back in
     * onCreateDialog.
     */
    public static final String KEY_ENTERED_NAME = "entered_name";
    private static final String ARG_ID = "arg.item_id";
    private static final String ARG_NAME = "arg.item_name";
    private static final String ARG_ITEM_TYPE_ORDER = "arg.item_type";

    private long mId;
    private int mTypeOrdinal;
    private String mName;
    private EditText mEditText;
    private Listener mListener;

    /**
     * The item type is a DashboardAdapter.ItemType ordinal, and only BOARD and SCREEN_RECORDING
     * are accepted when the dialog is built.
     */
    public static RenameDashboardItemDialog newInstance(long dashboardItemId, String drawingPropName,
                                                        int itemType) {
        RenameDashboardItemDialog fragment = new RenameDashboardItemDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_ID, dashboardItemId);
        args.putString(ARG_NAME, drawingPropName);
        args.putInt(ARG_ITEM_TYPE_ORDER, itemType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException at attach time if the chosen host does not implement Listener,
        // so a wrong caller fails before the dialog shows.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance; a dialog created another way has null
        // arguments here.
        mId = getArguments().getLong(ARG_ID);
        mName = getArguments().getString(ARG_NAME);
        mTypeOrdinal = getArguments().getInt(ARG_ITEM_TYPE_ORDER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename_dashboard_item, null);
        // The inflated layout's root must be a TextInputLayout for this cast to hold.
        TextInputLayout layout = (TextInputLayout) customView;
        mEditText = layout.getEditText();

        String hint;
        String dialogTitle;

        if (mTypeOrdinal == DashboardAdapter.ItemType.BOARD.ordinal()) {
            hint = getString(R.string.dialog_hint_drawing_name);
            dialogTitle = getString(R.string.dialog_rename_drawing_title);
        } else if (mTypeOrdinal == DashboardAdapter.ItemType.SCREEN_RECORDING.ordinal()) {
            hint = getString(R.string.dialog_hint_recording_name);
            dialogTitle = getString(R.string.dialog_rename_recording_title);
        } else {
            throw new IllegalArgumentException("Unknown dashboard item type");
        }

        layout.setHint(hint);

        // After recreation the saved text wins over the original name, so edits are not lost on
        // rotation.
        if (savedInstanceState != null) {
            mEditText.setText(savedInstanceState.getString(KEY_ENTERED_NAME));
        } else {
            if (mName != null) {
                mEditText.append(mName);
            }
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(dialogTitle)
                .setView(customView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Routes the cancel button through onCancel so it logs the same cancel
                        // event as dismissing by back press.
                        onCancel(dialog);
                    }
                })
                .setPositiveButton(R.string.dialog_button_rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logs the rename event for the item type, then passes the raw, untrimmed
                        // text to the listener.
                        if(mTypeOrdinal == DashboardAdapter.ItemType.BOARD.ordinal()) {
                            AnalyticsUtils.logEvent("board_rename_ok");
                        } else if (mTypeOrdinal == DashboardAdapter.ItemType.SCREEN_RECORDING.ordinal()) {
                            AnalyticsUtils.logEvent("recording_rename_ok");
                        }

                        // Pass the entered name to the calling element.
                        mListener.onRenameDashboardItem(mId, mEditText.getText().toString());
                    }
                }).create();

        // Show the keyboard and enable the rename button only for non-empty input.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Without a context there is no input method service to reach, so keyboard and
                // button setup are skipped.
                if (getContext() == null) {
                    return;
                }

                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);

                // Looked up inside onShow because an AlertDialog creates its buttons only when it
                // is shown.
                final Button positiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                RequiredTextWatcher watcher = new RequiredTextWatcher(positiveBtn);
                mEditText.addTextChangedListener(watcher);
                Editable ed = mEditText.getText();
                // A manual first call sets the button state for the prefilled name, since the
                // watcher otherwise reacts only to later edits; an empty name starts with the
                // button disabled.
                watcher.onTextChanged(ed, 0, 0, ed.length());
                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The keyboard Go action submits only while the button is enabled;
                        // returning false otherwise leaves the action to default handling.
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            //Submit
                            if (positiveBtn.isEnabled()) {
                                positiveBtn.callOnClick();
                                return true;
                            }
                        }

                        return false;
                    }
                });
            }
        });

        return alertDialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if(mTypeOrdinal == DashboardAdapter.ItemType.BOARD.ordinal()) {
            AnalyticsUtils.logEvent("board_rename_cancel");
        } else if (mTypeOrdinal == DashboardAdapter.ItemType.SCREEN_RECORDING.ordinal()) {
            AnalyticsUtils.logEvent("recording_rename_cancel");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under KEY_ENTERED_NAME in onCreateDialog when the dialog is recreated.
        outState.putString(KEY_ENTERED_NAME, mEditText.getText().toString());
    }

    /**
     * Implemented by the parent fragment or the activity that shows this dialog, which receives
     * the item id and the entered name.
     */
    public interface Listener {
        void onRenameDashboardItem(long id, String newName);
    }
}
