/*
 * Asks for confirmation and, on Yes, passes the recording id stored in the arguments to a
 * Listener. The listener is resolved in onAttach from the parent fragment or, if there is none,
 * the host context. Cancelling logs an analytics event.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.util.AnalyticsUtils;

public class DeleteRecordingDialog extends DialogFragment {

    private static final String ARG_RECORDING_ID = "arg.recording_id";

    private Listener mListener;

    public static DeleteRecordingDialog newInstance(long recordingId) {
        DeleteRecordingDialog dialog = new DeleteRecordingDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_RECORDING_ID, recordingId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Parent fragment first, then context. A ClassCastException is thrown if the chosen object
        // does not implement Listener.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : context);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_recording_dialog_title)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button only dismisses the dialog, so onCancel is called to
                        // log the same event as a back press.
                        onCancel(dialog);
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsUtils.logEvent("recording_delete_ok");
                        Bundle args = getArguments();
                        // The id is read from the arguments at click time, so it is still there
                        // after the dialog is recreated.
                        mListener.onDeleteRecording(args.getLong(ARG_RECORDING_ID));
                    }
                })
                .create();
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        AnalyticsUtils.logEvent("recording_delete_cancel");
    }

    public interface Listener {
        void onDeleteRecording(long recordingId);
    }
}
