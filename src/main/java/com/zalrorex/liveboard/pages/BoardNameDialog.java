/*
 * A dialog that asks for a board's name, prefilled with its stored name or "Drawing <id>". The
 * drawing id and a flag travel in the fragment arguments. The chosen name goes back, with the
 * flag, to the parent fragment or, failing that, the activity. The OK button is enabled only while
 * the text is non-empty. A Discard button appears for any flag other than FLAG_NONE, and pressing
 * Go on the keyboard acts like OK.
 */
package com.zalrorex.liveboard.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.domain.manager.DrawingManager;
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity;
import com.zalrorex.liveboard.text.RequiredTextWatcher;
import com.zalrorex.liveboard.util.KeyboardUtils;

public class BoardNameDialog extends DialogFragment {

    private static final String ARG_DRAWING_ID = "arg.drawing_id";
    private static final String ARG_FLAG = "arg.flag";

    /**
     * Tells the listener what triggered the naming. FLAG_EXIT and FLAG_SHARE both add a Discard
     * option; FLAG_NONE leaves only Cancel and Yes.
     */
    static final int FLAG_NONE = 0;
    static final int FLAG_EXIT = 1;
    static final int FLAG_SHARE = 2;

    private int mFlag;

    private Listener mListener;

    private EditText mNameEditText;

    public interface Listener {
        void onBoardNameSetListener(long drawingId, String name, int flag);
        void onDiscard();
    }

    /**
     * Puts the id and flag in the arguments Bundle rather than in fields, so they are still
     * available when the system recreates the fragment.
     */
    public static BoardNameDialog newInstance(long drawingId, int flag) {
        Bundle args = new Bundle();
        args.putLong(ARG_DRAWING_ID, drawingId);
        args.putInt(ARG_FLAG, flag);
        BoardNameDialog fragment = new BoardNameDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is cast to Listener without a check; a parent fragment or activity that does
        // not implement it makes this throw ClassCastException.
        if(getParentFragment() != null) {
            mListener = (BoardNameDialog.Listener) getParentFragment();
        } else {
            mListener = (BoardNameDialog.Listener) getActivity();
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_board_name, null);
        mNameEditText = ((TextInputLayout)view.findViewById(R.id.name_input_layout)).getEditText();

        long drawingId = getArguments().getLong(ARG_DRAWING_ID);
        mFlag = getArguments().getInt(ARG_FLAG);

        // The board is fetched when the dialog is built to prefill its current name.
        DrawingEntity drawingEntity = DrawingManager.Companion.getBoard(drawingId);

        // An empty or null stored name falls back to a default, so board 5 with no name shows
        // "Drawing 5".
        String prevName = TextUtils.isEmpty(drawingEntity.getName())
                ? "Drawing " + drawingId : drawingEntity.getName();

        mNameEditText.setText(prevName);
        // Puts the cursor after the prefilled text so typing continues from its end.
        mNameEditText.setSelection(prevName.length());

        // Tapping the dialog body outside the field hides the soft keyboard.
        view.setOnClickListener(view1 -> KeyboardUtils.hideKeyboard(getActivity(), view1));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext())
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    if(mListener != null) {
                        KeyboardUtils.hideKeyboard(getContext(), mNameEditText);
                        mListener.onBoardNameSetListener(drawingId,
                                mNameEditText.getText().toString(), mFlag);
                    }
                });

        if(mFlag != FLAG_NONE) {
            dialogBuilder.setNeutralButton(R.string.dialog_button_discard, (dialog, which) -> {
                if(mListener != null) {
                    KeyboardUtils.hideKeyboard(getContext(), mNameEditText);
                    mListener.onDiscard();
                }
            });
        }

        AlertDialog dialog = dialogBuilder.create();

        // The dialog's buttons exist only once it is shown, so the watcher that gates OK is
        // attached here. The context check skips this if the fragment is already detached.
        dialog.setOnShowListener(dialogInterface -> {
            if(getContext() == null)
                return;
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            RequiredTextWatcher textWatcher = new RequiredTextWatcher(okButton);
            mNameEditText.addTextChangedListener(textWatcher);

            Editable currentText = mNameEditText.getText();
            // Runs the watcher once by hand with the prefilled text, so OK starts enabled or
            // disabled to match it instead of waiting for the first edit.
            textWatcher.onTextChanged(currentText, 0,0, currentText.length());

            mNameEditText.setOnEditorActionListener((v, actionId, event) -> {
                // The Go key submits only while OK is enabled, so an empty name can't get past the
                // required-text rule from the keyboard.
                if(actionId == EditorInfo.IME_ACTION_GO && okButton.isEnabled()) {
                    okButton.callOnClick();
                    return true;
                }
                return false;
            });
        });

        return dialog;
    }
}
