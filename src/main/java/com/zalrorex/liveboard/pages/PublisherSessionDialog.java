/*
 * Shows a form for first name, last name, subject and grade before a drawing is broadcast. The
 * name fields come prefilled from stored preferences and the subject and grade from the drawing's
 * record. The drawing id is carried in the fragment arguments, and the host activity becomes the
 * BroadcastDialog.Listener in onAttach. The OK handler is installed after the dialog is shown, so
 * input that fails validation keeps the dialog open. Once all four trimmed fields are non-empty,
 * it passes "first last" and a map holding subject and grade to onBroadcast, then dismisses the
 * dialog.
 */
package com.zalrorex.liveboard.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.data.Drawing;
import com.zalrorex.liveboard.db.DrawingTable;
import com.zalrorex.liveboard.util.Preferences;

import java.util.HashMap;

public class PublisherSessionDialog extends DialogFragment {

    /**
     * Argument key under which newInstance stores the drawing id that onCreateDialog reads back.
     */
    public static final String ARG_DRAWING_ID = "arg.drawing_id";

    /**
     * Assigned in onAttach by casting the host activity, so an activity that does not implement
     * the interface fails there with a ClassCastException.
     */
    private BroadcastDialog.Listener mListener;

    /**
     * The id goes into the arguments Bundle rather than a field, because the framework keeps
     * arguments when it recreates the fragment.
     */
    public static PublisherSessionDialog newInstance(int drawingId) {
        Bundle args = new Bundle();
        args.putInt(ARG_DRAWING_ID, drawingId);
        PublisherSessionDialog fragment = new PublisherSessionDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mListener = (BroadcastDialog.Listener) getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_publisher_session, null);

        final TextInputLayout firstNameInputLayout = (TextInputLayout) view.findViewById(R.id.first_name_input_layout);
        final TextInputLayout lastNameInputLayout = (TextInputLayout) view.findViewById(R.id.last_name_input_layout);
        final TextInputLayout subjectInputLayout = (TextInputLayout) view.findViewById(R.id.subject_input_layout);
        final TextInputLayout gradeInputLayout = (TextInputLayout) view.findViewById(R.id.grade_input_layout);

        final int drawingId = getArguments().getInt(ARG_DRAWING_ID);
        // The drawing is looked up here only to prefill the subject and grade fields.
        final Drawing drawing = DrawingTable.getDrawing(getContext(), drawingId);

        // Prefill the stored user name and the drawing's subject and grade
        firstNameInputLayout.getEditText().append(Preferences.USER_NAME.get(getContext(), ""));
        lastNameInputLayout.getEditText().append(Preferences.USER_LAST_NAME.get(getContext(), ""));
        subjectInputLayout.getEditText().append(drawing.getSubject());
        gradeInputLayout.getEditText().append(drawing.getGrade());

        // The dimension resource is applied as padding on all four sides of the custom view.
        int padding = getResources().getDimensionPixelOffset(R.dimen.padding_dialog);
        // The positive button gets a null listener here because AlertDialog's own handling would
        // dismiss on every click; the validating click listener is attached in onShow instead.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_host_title)
                .setView(view, padding, padding, padding, padding)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
        // The dialog's buttons can only be fetched once the dialog is showing, which is why the OK
        // listener is replaced here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface shownDialog) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String firstName = firstNameInputLayout.getEditText().getText().toString().trim();
                        String lastName = lastNameInputLayout.getEditText().getText().toString().trim();
                        String subject = subjectInputLayout.getEditText().getText().toString().trim();
                        String grade = gradeInputLayout.getEditText().getText().toString().trim();
                        // Fields are checked in order and the first empty one gets focus while the
                        // dialog stays open. Because of trim, whitespace-only input counts as
                        // empty. For example, first name "Ann" with a blank last name focuses the
                        // last-name field.
                        if (TextUtils.isEmpty(firstName)) {
                            firstNameInputLayout.requestFocus();
                        }
                        else if (TextUtils.isEmpty(lastName)) {
                            lastNameInputLayout.requestFocus();
                        }
                        else if (TextUtils.isEmpty(subject)) {
                            subjectInputLayout.requestFocus();
                        }
                        else if (TextUtils.isEmpty(grade)) {
                            gradeInputLayout.requestFocus();
                        }
                        else {
                            // First and last names are joined with one space, so "Ann" and "Lee"
                            // give "Ann Lee".
                            String username = firstName + " " + lastName;
                            HashMap<String, String> arguments = new HashMap<>();
                            // These keys are the same strings that SessionInfoDialog uses for its
                            // subject and grade arguments.
                            arguments.put("arg.subject", subject);
                            arguments.put("arg.grade", grade);
                            mListener.onBroadcast(username, drawingId, arguments);
                            // Dismissal is explicit because the replacement click listener
                            // bypasses AlertDialog's automatic dismiss.
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
