/*
 * Collects a subject and a grade for a drawing. It is used both to create a drawing (id 0) and to
 * rename an existing one, whose current values are prefilled from DrawingTable. The OK button
 * keeps the dialog open until both fields are non-blank after trimming. It then calls
 * onCreateDrawing or onEditDrawing on the parent fragment or activity and dismisses the dialog.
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

public class EditDrawingDialog extends DialogFragment
{
    public static final String ARG_DRAWING_ID = "arg.drawing_id";
    private Listener mListener;

    public static EditDrawingDialog newInstance(int drawingId)
    {
        EditDrawingDialog editDrawingDialog = new EditDrawingDialog();

        Bundle arguments = new Bundle();
        arguments.putInt(ARG_DRAWING_ID, drawingId);
        editDrawingDialog.setArguments(arguments);

        return editDrawingDialog;
    }

    /**
     * Id 0 selects create mode in onCreateDialog.
     */
    public static EditDrawingDialog newInstance()
    {
        return newInstance(0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The parent fragment takes precedence over the activity, and whichever is used must
        // implement Listener.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_subject_grade, null);

        TextInputLayout subjectInputLayout = (TextInputLayout) layout.findViewById(R.id.subject_input_layout);
        TextInputLayout gradeInputLayout = (TextInputLayout) layout.findViewById(R.id.grade_input_layout);

        int titleId;
        // 0 means create: an empty form with the create title. Any other id loads that drawing to
        // prefill the fields.
        int drawingId = getArguments().getInt(ARG_DRAWING_ID);
        if (drawingId == 0)
            titleId = R.string.dialog_create_drawing_title;
        else
        {
            titleId = R.string.dialog_rename_drawing_title;

            Drawing drawing = DrawingTable.getDrawing(getContext(), drawingId);
            // append leaves the cursor after the existing text.
            subjectInputLayout.getEditText().append(drawing.getSubject());
            gradeInputLayout.getEditText().append(drawing.getGrade());
        }

        int padding = getResources().getDimensionPixelOffset(R.dimen.padding_dialog);

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(titleId)
                .setView(layout, padding, padding, padding, padding)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface d)
            {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Trimming makes whitespace-only input count as empty, and the trimmed
                        // text is what gets reported.
                        String subject = subjectInputLayout.getEditText().getText().toString().trim();
                        String grade = gradeInputLayout.getEditText().getText().toString().trim();

                        // Focuses the first empty field and leaves the dialog open. For example,
                        // subject "Math" with grade "  " moves focus to the grade field.
                        if (TextUtils.isEmpty(subject))
                            subjectInputLayout.requestFocus();
                        else if (TextUtils.isEmpty(grade))
                            gradeInputLayout.requestFocus();
                        else
                        {
                            if (drawingId == 0)
                                mListener.onCreateDrawing(subject, grade);
                            else
                                mListener.onEditDrawing(drawingId, subject, grade);

                            // Dismissed only after a successful callback.
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Simple interface to listen for subject and grade events.
     */
    public interface Listener
    {
        void onCreateDrawing(String subject, String grade);

        void onEditDrawing(int drawingId, String subject, String grade);
    }
}
