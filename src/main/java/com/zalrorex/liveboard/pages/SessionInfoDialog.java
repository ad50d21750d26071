/*
 * Displays read-only session details: owner name, participant count, subject, grade, and either
 * the session code or the numeric passcode. Every value is given to newInstance and kept in the
 * fragment arguments. onCreateDialog reads the arguments back and fills the inflated layout. The
 * dialog has a title and the padded view but no buttons.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalrorex.liveboard.R;

public class SessionInfoDialog extends DialogFragment {
    /**
     * These keys are set only by newInstance and read only in onCreateDialog. The subject and
     * grade keys match the map keys PublisherSessionDialog sends with a broadcast.
     */
    private static final String ARG_SESSION_OWNER_NAME = "arg.session_owner_name";
    private static final String ARG_SESSION_CODE = "arg.session_code";
    private static final String ARG_PASS_CODE = "arg.pass_code";
    private static final String ARG_PARTICIPANTS_COUNT = "arg.participants_count";
    private static final String ARG_SUBJECT = "arg.subject";
    private static final String ARG_GRADE = "arg.grade";

    public static SessionInfoDialog newInstance(String sessionOwnerName,
                                                String sessionCode,
                                                int passCode,
                                                int participantsCount,
                                                String subject,
                                                String grade)
    {
        SessionInfoDialog fragment = new SessionInfoDialog();
        Bundle args = new Bundle();
        args.putString(ARG_SESSION_OWNER_NAME, sessionOwnerName);
        args.putString(ARG_SESSION_CODE, sessionCode);
        // The passcode is kept as an int and is displayed only when the session code is "0".
        args.putInt(ARG_PASS_CODE, passCode);
        args.putInt(ARG_PARTICIPANTS_COUNT, participantsCount);
        args.putString(ARG_SUBJECT, subject);
        args.putString(ARG_GRADE, grade);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_session_info, null);
        TextView sessionOwnerName = (TextView) view.findViewById(R.id.session_owner_name);
        TextView sessionCode = (TextView) view.findViewById(R.id.session_code);
        View sessionCodeContainer = view.findViewById(R.id.session_code_container);
        TextView sessionParticipants = (TextView) view.findViewById(R.id.session_participants_count);
        TextView subjectTextView = (TextView) view.findViewById(R.id.subject);
        TextView gradeTextView = (TextView) view.findViewById(R.id.grade);
        TextView sessionPassCode = (TextView) view.findViewById(R.id.session_passcode);
        View sessionPassCodeContainer = view.findViewById(R.id.session_passcode_container);

        String code = getArguments().getString(ARG_SESSION_CODE);
        int participantsCount = getArguments().getInt(ARG_PARTICIPANTS_COUNT);
        String subject = getArguments().getString(ARG_SUBJECT);
        String grade = getArguments().getString(ARG_GRADE);

        sessionOwnerName.setText(getArguments().getString(ARG_SESSION_OWNER_NAME));
        // String.valueOf is needed because setText(int) would treat the count as a string resource
        // id.
        sessionParticipants.setText(String.valueOf(participantsCount));
        // The exact string "0" marks a session without a code. A code of "0" with passcode 4821
        // shows "4821" and hides the code row, while a code such as "ab12" is shown and the
        // passcode row is hidden. A missing (null) code does not equal "0", so it takes the else
        // branch.
        if (TextUtils.equals(code, "0")) {
            // No session code: hide it and show the passcode instead
            sessionCodeContainer.setVisibility(View.GONE);
            // There is no zero padding, so a passcode of 42 displays as "42".
            String passCode = String.valueOf(getArguments().getInt(ARG_PASS_CODE));
            sessionPassCode.setText(passCode);
        }
        else {
            sessionCode.setText(code);
            // Session code shown: hide the passcode
            sessionPassCodeContainer.setVisibility(View.GONE);
        }
        subjectTextView.setText(subject);
        gradeTextView.setText(grade);


        int padding = getResources().getDimensionPixelOffset(R.dimen.padding_dialog);
        // With no buttons set, the dialog closes only through the usual cancel gestures, such as
        // back.
        return new AlertDialog.Builder(getContext())
            .setTitle(R.string.dialog_sesssion_info_title)
            .setView(view, padding, padding, padding, padding)
            .create();
    }
}
