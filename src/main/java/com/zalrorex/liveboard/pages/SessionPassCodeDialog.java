/*
 * Asks for a numeric pass code and checks it against the int stored in the arguments by
 * newInstance. The positive and negative buttons get their own click handlers once the dialog is
 * shown: a match calls onRequestInitialData and dismisses, while text that is wrong or not a
 * number shows an error and keeps the dialog open. The cancel button and cancelling by back key or
 * outside touch both call onCancelPassCode. The listener is the parent fragment, or the activity
 * when there is none.
 */
package com.zalrorex.liveboard.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.text.ClearErrorTextWatcher;

/**
 * Dialog for allowing a user to enter the session's pass code
 */
public class SessionPassCodeDialog extends DialogFragment {
    private Listener mListener;

    public interface Listener {
        /**
         * Callback when the user has successfully entered the correct session pass code.
         */
        void onRequestInitialData();

        /**
         * Callback when the user cancels the dialog.
         */
        void onCancelPassCode();
    }

    /**
     * Constructs a new instance of a SessionPassCodeDialog.
     * @param sessionPassCode The session pass code associated with the current live board session.
     * @return A new SessionPassCodeDialog instance.
     */
    public static SessionPassCodeDialog newInstance(int sessionPassCode) {
        final SessionPassCodeDialog dialog = new SessionPassCodeDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("arg.session_pass_code", sessionPassCode);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if that host does not implement Listener.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_enter_passcode, null);
        final TextInputLayout passCodeInputLayout = view.findViewById(R.id.passcode_input_layout);
        final EditText passCodeEditText = passCodeInputLayout.getEditText();
        // The watcher is bound to the same layout that shows the error messages set below.
        passCodeEditText.addTextChangedListener(new ClearErrorTextWatcher(passCodeInputLayout));

        // One dimension resource gives the same padding on all four sides of the custom view.
        final int padding = getResources().getDimensionPixelOffset(R.dimen.dimen_xxxxxxxlarge);

        // The button listeners are null here because the real handlers are set in onShow, once the
        // buttons exist.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(view, padding, padding, padding, padding)
                .setTitle(R.string.dialog_title_live_board_passcode)
                .setPositiveButton(R.string.dialog_positive_button_okay, null)
                .setNegativeButton(R.string.dialog_negative_button_cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Asks for the soft keyboard once the dialog and its field are on screen.
                inputMethodManager.showSoftInput(passCodeEditText, InputMethodManager.SHOW_IMPLICIT);

                // Own click handler so the dialog stays open when the pass code is wrong.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int onScreenNotesPinCode = getArguments().getInt("arg.session_pass_code");
                        int enteredPinCode;
                        try {
                            // Empty text, non-digits or a value outside the int range throw here
                            // and show the same error as a wrong code. Leading zeros are dropped:
                            // "0042" parses to 42 and matches a stored 42.
                            enteredPinCode = Integer.parseInt(passCodeEditText.getText().toString());
                        } catch (NumberFormatException e) {
                            passCodeInputLayout.setError(getString(R.string.error_invalid_pass_code));
                            return;
                        }
                        if (enteredPinCode == onScreenNotesPinCode) {
                            // The listener runs before dismiss, so it is called while the dialog
                            // is still showing.
                            mListener.onRequestInitialData();
                            dialog.dismiss();
                        } else {
                            passCodeInputLayout.setError(getString(R.string.error_invalid_pass_code));
                        }
                    }
                });

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onCancelPassCode();
                        // dismiss does not count as a cancel, so onCancel below does not report a
                        // second time.
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // The back key or a touch outside the dialog gives the same cancel callback as the cancel
        // button.
        mListener.onCancelPassCode();
    }
}
